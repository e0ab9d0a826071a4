package collaboration.infrastructure.ui.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Mail domains that many people share (public mail services): no company can be told from an
 * address of theirs.
 */
public class ShareDomainWhite {

    private static final Set<String> SHARED_DOMAINS = new HashSet<String>(Arrays.asList(
            "qq.com", "foxmail.com", "163.com", "126.com", "yeah.net", "sina.com", "sina.cn", "sohu.com",
            "139.com", "189.cn", "aliyun.com", "gmail.com", "googlemail.com", "hotmail.com", "outlook.com",
            "live.com", "msn.com", "yahoo.com", "icloud.com", "me.com", "aol.com"));

    public static boolean isInShareDomainWhite(String email) {
        if (email == null) {
            return false;
        }
        int at = email.lastIndexOf('@');
        return at >= 0 && SHARED_DOMAINS.contains(email.substring(at + 1).trim().toLowerCase(Locale.US));
    }
}
