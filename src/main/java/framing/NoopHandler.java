package framing;

import java.util.function.Predicate;

/**
 * Trusts every remote certificate.
 */
public class NoopHandler implements Predicate<byte[]> {

    @Override
    public boolean test(byte[] certificate) {
        return true;
    }
}
