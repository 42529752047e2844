package mobi.zennorex.secdns.dns;

/**
 * One question of a DNS message: the name asked for, without the root's trailing dot.
 */
public class DNSMessageQuestion {

    private final String qName;

    public DNSMessageQuestion(String qName) {
        this.qName = qName;
    }

    public String getQName() {
        return qName;
    }
}
