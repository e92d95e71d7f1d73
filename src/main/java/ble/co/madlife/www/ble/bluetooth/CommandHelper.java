/*
 * Builds a byte command that carries a text message and the bean's light, style, animation and
 * speed values, and censors English profanity in free text. getCmd lays out the fields in this
 * order: a start header, two fixed bytes, a length field, four parameter bytes, the text as
 * big-endian UTF-16, and a trailing XOR checksum from ISHelpful.getLrc. filterTrash runs two
 * case-insensitive regex passes over word lists and uses strPad to build the runs of stars. The
 * two public methods share no state and can be called in any order.
 */
package ble.co.madlife.www.ble.bluetooth;

import android.util.Log;

import ble.co.madlife.www.ble.model.DataBean;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandHelper {

    /**
     * If anything throws, the stack trace is printed and the result is null or a partly filled
     * array, depending on how far the method got.
     */
    public static byte[] getCmd(DataBean mbean) {
        byte[] cmd = null;
        try {
            // The prepended space takes data[0] and data[1]. The swap loop starts past it and the
            // copy starts at offset 2, so the space never reaches cmd.
            String msg = " " + mbean.getMsg();
            byte[] data = msg.getBytes(StandardCharsets.UTF_16LE);

            // The array holds the text bytes without the space plus 14 fixed bytes: cms_start, two
            // fixed bytes, two length bytes, four parameter bytes and the checksum. The layout
            // fills it exactly only when cms_start is five bytes long. Example: "Hi" gives 6
            // UTF-16LE bytes and an 18-byte command.
            int length = data.length + 14 - 2;
            cmd = new byte[length];
            int n = 0;
            Helpful.catByte(StaticDatas.cms_start, n, cmd, n);
            n += StaticDatas.cms_start.length;
            cmd[n++] = 0x01;
            cmd[n++] = 0x00;
            // Big-endian count of the four parameter bytes plus the text bytes (data.length - 2).
            // This is the same span the checksum covers. For "Hi" it is 8, sent as 0x00, 0x08;
            // counts of 65536 or more lose their high bits.
            cmd[n++] = (byte) (((data.length+4 - 2) / 256) & 0xFF);
            cmd[n++] = (byte) (((data.length+4 - 2) % 256) & 0xFF);

            // Light and speed are cast straight to byte, so values above 255 wrap.
            cmd[n++] = (byte) mbean.getLight();
            // Any style other than bold or italics is sent as 0x01.
            int style = 0x01;
            switch (mbean.getStyle()) {
                case DataBean.style_bold:
                    style = 0x02;
                    break;
                case DataBean.style_italics:
                    style = 0x03;
                    break;
            }
            // Any animation value not matched below is sent as 0x08.
            int animation = 0x08;
            switch (mbean.getAnimation()) {
                case DataBean.animation_left:
                    animation = 0x01;
                    break;
                case DataBean.animation_right:
                    animation = 0x02;
                    break;
                case DataBean.animation_up:
                    animation = 0x03;
                    break;
                case DataBean.animation_down:
                    animation = 0x04;
                    break;
                case DataBean.animation_snow:
                    animation = 0x05;
                    break;
                case DataBean.animation_open:
                    animation = 0x06;
                    break;
                case DataBean.animation_close:
                    animation = 0x07;
                    break;
            }
            cmd[n++] = (byte) style;
            cmd[n++] = (byte) animation;

            cmd[n++] = (byte) mbean.getSpeed();
            // swap each UTF-16 code unit to big-endian, skipping the leading space
            byte swap = 0x00;
            // Swaps each code unit after the space into big-endian order. For "Hi", data goes from
            // 20 00 48 00 69 00 to 20 00 00 48 00 69.
            for (int i = 1; i < data.length / 2; i++) {
                swap = data[i * 2 + 1];
                data[i * 2 + 1] = data[i * 2];
                data[i * 2] = swap;
            }

            // Copies data from offset 2 right after the speed byte, which leaves only the final
            // byte for the checksum. For the 18-byte "Hi" command, the checksum starts at 18 - 6 -
            // 3 = 9 and XORs 8 bytes, indices 9 to 16, into index 17.
            Helpful.catByte(data, 2, cmd, n);

            // checksum over the four parameter bytes and the text
            cmd[cmd.length - 1] = ISHelpful.getLrc(cmd, cmd.length - 1 - data.length + 2 - 4, data.length + 2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cmd;
    }
    /**
     * Logs the input at error level with a null tag, then censors it. Null or empty input comes
     * back unchanged. Line breaks and CJK ideographs from U+4E00 to U+9FA5 are stripped from the
     * result even when no word matches.
     */
    public static String filterTrash(String Value){
        if (Value != null) {
            Log.e(null, Value);
        }
        if (Value == null || Value == "") {
            return Value;
        }
        // The entries are regex fragments, not literals: a dot matches any character and \- is an
        // escaped hyphen. A duplicated entry just runs a second search that finds its word already
        // starred.
        String[] badword = "a55,a55hole,aeolus,ahole,anal,analprobe,anilingus,anus,areola,areole,arian,aryan,assbang,assbanged,assbangs,asses,assfuck,assfucker,assh0le,asshat,assho1e,asshole,ass hole,assholes,assmaster,assmunch,asswipe,asswipes,ass,azazel,azz,b1tch,babe,babes,ballsack,bang,banger,barf,bastard,bastards,bawdy,beaner,beardedclam,beastiality,beatch,beater,beaver,beer,beeyotch,beotch,biatch,bigtits,big tits,bimbo,bitch,bitched,bitches,bitchy,blow job,blow,blowjob,blowjobs,bod,bodily,boink,bollock,bollocks,bollok,bone,boned,boner,boners,bong,boob,boobies,boobs,booby,booger,bookie,bootee,bootie,booty,booze,boozer,boozy,bosom,bosomy,bowel,bowels,bra,brassiere,breast,breasts,bugger,bukkake,bullshit,bull shit,bullshits,bullshitted,bullturds,bung,busty,butt,butt fuck,buttfuck,buttfucker,buttfucker,buttplug,c.0.c.k,c.o.c.k,c.u.n.t,c0ck,c\\-0\\-c\\-k,caca,cahone,cameltoe,carpetmuncher,cawk,cervix,chinc,chincs,chink,chink,chode,chodes,cl1t,climax,clit,clitoris,clitorus,clits,clitty,cocain,cocaine,cockblock,cockholster,cockknocker,cocksmoker,cocksucker,cock sucker,coital,commie,condom,coon,cock,cocks,c\\-o\\-c\\-k,coons,corksucker,crabs,crack,cracker,crackwhore,crap,crappy,cum,cummin,cumming,cumshot,cumshots,cumslut,cumstain,cunilingus,cunnilingus,cunny,cunt,cunt,c\\-u\\-n\\-t,cuntface,cunthunter,cuntlick,cuntlicker,cunts,d0ng,d0uch3,d0uche,d1ck,d1ld0,d1ldo,dago,dagos,dammit,damn,damned,damnit,dawgie\\-style,dick,dickbag,dickdipper,dickface,dickflipper,dickhead,dickheads,dickish,dick\\-ish,dickripper,dicksipper,dickweed,dickwhipper,dickzipper,diddle,dike,dildo,dildos,diligaf,dillweed,dimwit,dingle,dipship,doggie\\-style,doggy\\-style,dong,doofus,doosh,dopey,douch3,douche,douchebag,douchebags,douchey,drunk,dumass,dumbass,dumbasses,dummy,dyke,dykes,ejaculate,enlargement,erect,erection,erotic,essohbee,extacy,extasy,f.u.c.k,fack,fag,fagg,fagged,faggit,faggot,fagot,fags,faig,faigt,fannybandit,fart,fartknocker,fat,felch,felcher,felching,fellate,fellatio,feltch,feltcher,fisted,fisting,fisty,floozy,foad,fondle,foobar,foreskin,freex,frigg,frigga,fubar,fuck,f\\-u\\-c\\-k,fuckass,fucked,fucked,fucker,fuckface,fuckin,fucking,fucknugget,fucknut,fuckoff,fucks,fucktard,fuck\\-tard,fuckup,fuckwad,fuckwit,fudgepacker,fuk,fvck,fxck,gae,gai,ganja,gay,gays,gey,gfy,ghay,ghey,gigolo,glans,goatse,godamn,godamnit,goddam,goddammit,goddamn,goldenshower,gonad,gonads,gook,gooks,gringo,gspot,g\\-spot,gtfo,guido,h0m0,h0mo,handjob,hard on,he11,hebe,heeb,hell,hemp,heroin,herp,herpes,herpy,hitler,hiv,hobag,hom0,homey,homo,homoey,honky,hooch,hookah,hooker,hoor,hootch,hooter,hooters,horny,hump,humped,humping,hussy,hymen,inbred,incest,injun,j3rk0ff,jackass,jackhole,jackoff,jap,japs,jerk,jerk0ff,jerked,jerkoff,jism,jiz,jizm,jizz,jizzed,junkie,junky,kike,kikes,kill,kinky,kkk,klan,knobend,kooch,kooches,kootch,kraut,kyke,labia,lech,leper,lesbians,lesbo,lesbos,lez,lezbian,lezbians,lezbo,lezbos,lezzie,lezzies,lezzy,lmao,lmfao,loin,loins,lube,lusty,mams,massa,masterbate,masterbating,masterbation,masturbate,masturbating,masturbation,maxi,menses,menstruate,menstruation,meth,m\\-fucking,mofo,molest,moolie,moron,motherfucka,motherfucker,motherfucking,mtherfucker,mthrfucker,mthrfucking,muff,muffdiver,murder,muthafuckaz,muthafucker,mutherfucker,mutherfucking,muthrfucking,nad,nads,naked,napalm,nappy,nazi,nazism,negro,nigga,niggah,niggas,niggaz,nigger,nigger,niggers,niggle,niglet,nimrod,ninny,nipple,nooky,nympho,opiate,opium,oral,orally,organ,orgasm,orgasmic,orgies,orgy,ovary,ovum,ovums,p.u.s.s.y.,paddy,paki,pantie,panties,panty,pastie,pasty,pcp,pecker,pedo,pedophile,pedophilia,pedophiliac,pee,peepee,penetrate,penetration,penial,penile,penis,perversion,peyote,phalli,phallic,phuck,pillowbiter,pimp,pinko,pissoff,piss\\-off,piss,pissed,pms,polack,pollock,poon,poontang,porn,porno,pornography,pot,potty,prick,prig,prostitute,prude,pube,pubic,pubis,punkass,punky,puss,pussies,pussy,pussypounder,puto,queaf,queef,queef,queer,queero,queers,quicky,quim,racy,rape,raped,raper,rapist,raunch,rectal,rectum,rectus,reefer,reetard,reich,retard,retarded,revue,rimjob,ritard,rtard,r\\-tard,rum,rump,rumprammer,ruski,s.h.i.t.,s.o.b.,s0b,sadism,sadist,scag,scantily,schizo,schlong,screw,screwed,scrog,scrot,scrote,scrotum,scrud,scum,seaman,seamen,seduce,semen,sex,sexual,sh1t,s\\-h\\-1\\-t,shamedame,shit,s\\-h\\-i\\-t,shite,shiteater,shitface,shithead,shithole,shithouse,shits,shitt,shitted,shitter,shitty,shiz,sissy,skag,skank,slave,sleaze,sleazy,slut,slutdumper,slutkiss,sluts,smegma,smut,smutty,snatch,sniper,snuff,s\\-o\\-b,sodom,souse,soused,sperm,spic,spick,spik,spiks,spooge,spunk,steamy,stfu,stiffy,stoned,strip,stroke,stupid,suck,sucked,sucking,sumofabiatch,t1t,tampon,tard,tawdry,teabagging,teat,terd,teste,testee,testes,testicle,testis,thrust,thug,tinkle,tit,titfuck,titi,tits,tittiefucker,titties,titty,tittyfuck,tittyfucker,toke,toots,tramp,transsexual,trashy,tubgirl,turd,tush,twat,twats,ugly,undies,unwed,urinal,urine,uterus,uzi,vag,vagina,valium,viagra,virgin,vixen,vodka,vomit,voyeur,vulgar,vulva,wad,wang,wank,wanker,wazoo,wedgie,weed,weenie,weewee,weiner,weirdo,wench,wetback,wh0re,wh0reface,whitey,whiz,whoralicious,whore,whorealicious,whored,whoreface,whorehopper,whorehouse,whores,whoring,wigger,womb,woody,wop,wtf,x\\-rated,xxx,yeasty,yobbo,zoophile".split(",");
        // The second pass matches these words anywhere, even inside longer words.
        String[] strongbad = "fuck,nigger,jizz,cunt,faggot,kike,whore,shit".split(",");
        // strip line breaks and CJK characters before filtering
        String filter_Value = Value.replaceAll("\\n+|[\\u4e00-\\u9fa5]+", "");
        String regx = "";
        String regx3 = "";
        for (int i = 0, l = badword.length; i < l; i++) {
            // The + repeats only the word's last letter, so "damnnn" also matches. Group 2 takes
            // trailing non-alphanumerics so they can be kept. Example: "damn it" matches "damn "
            // and becomes "**** it".
            regx = "\\b(" + badword[i] + "+)([^A-Za-z0-9]*)\\b";

            Pattern pattern = Pattern.compile(regx, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(filter_Value);
            while (matcher.find()) {
                String matchStr = matcher.group().toString();
                String matchStr2 = matcher.group(1) != null ? matcher.group(1).toString() : "";
                String matchStr3 = matcher.group(2) != null ? matcher.group(2).toString() : "";
                // Only the length of group 1 turns into stars; the group 2 text is appended back
                // unchanged.
                if (matchStr2 != "") {
                    filter_Value = filter_Value.replace(
                            matchStr, strPad("*", matchStr.length()-matchStr3.length()) + matchStr3);
                }
            }
        }

        // There are no word boundaries here. Each match, including any repeats of its last letter,
        // becomes stars of the base word's length. For example, "shitload" gets past the first
        // loop but ends up as "****load", and a run like "shittt" inside a longer word shrinks to
        // four stars.
        for (int i = 0, l = strongbad.length; i < l; i++) {
            regx3 = strongbad[i] + "+";
            Pattern pattern2 = Pattern.compile(regx3, Pattern.CASE_INSENSITIVE);
            Matcher matcher2 = pattern2.matcher(filter_Value);
            // new char[n] holds n '\0' characters, so the replace gives n asterisks.
            filter_Value = matcher2.replaceAll(new String(new char[strongbad[i].length()]).replace('\0', '*'));
        }
        return filter_Value;
    }
    /**
     * Concatenates str num times, so strPad("*", 4) is "****". A num of zero or less, or a null
     * str, returns str as given.
     */
    public static String strPad(String str, int num) {
        if (num > 0 && str != null && str != "") {
            String result = "";
            for (int i = 0; i < num; i++) {
                result += str;
            }
            return result;
        } else {
            return str;
        }
    }
}
