package mobi.zennorex.secdns.dns;

import java.util.ArrayList;
import java.util.List;

/**
 * One query as the DNS engine logs it to ClientLinkProvider.dnsReplyLog: space-separated fields,
 * "q=NAME" once per question, "blocked=true|false" and "time=MS" (the resolving time in
 * milliseconds), e.g. "q=www.example.com blocked=false time=12.5". Other fields are ignored; a
 * missing one reads as no question, not blocked, 0 ms.
 */
public class DNSQueryLog {

    private final List<DNSMessageQuestion> questions = new ArrayList<>();
    private boolean blocked = false;
    private double resolvingTime = 0;

    public DNSQueryLog(String nativeLogLine) {
        for (String field : nativeLogLine.trim().split("\\s+")) {
            int eq = field.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = field.substring(0, eq);
            String value = field.substring(eq + 1);
            switch (key) {
                case "q":
                    // a fully qualified name's trailing dot is dropped
                    questions.add(new DNSMessageQuestion(value.endsWith(".") ? value.substring(0, value.length() - 1) : value));
                    break;
                case "blocked":
                    blocked = Boolean.parseBoolean(value);
                    break;
                case "time":
                    try {
                        resolvingTime = Double.parseDouble(value);
                    } catch (NumberFormatException e) {
                        resolvingTime = 0;
                    }
                    break;
            }
        }
    }

    public List<DNSMessageQuestion> getQuestions() {
        return questions;
    }

    public boolean getBlocked() {
        return blocked;
    }

    public double getResolvingTime() {
        return resolvingTime;
    }
}
