package cloud.belvitro.security.auth.token;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the maker's sign-in service (not served): an unsigned JWT whose subject is the given name.
 */
@Component
public class SystemTokenCreator {

    public String create(String name) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + encoder.encodeToString(("{\"sub\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
