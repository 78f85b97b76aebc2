package cloud.belvitro.security.team;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the maker's security library (not served): the current thread's team id and domain.
 */
@Component
public class TeamHolder {

    private final ThreadLocal<String> id = new ThreadLocal<>();
    private final ThreadLocal<String> domain = new ThreadLocal<>();

    public void set(String teamId, String teamDomain) {
        id.set(teamId);
        domain.set(teamDomain);
    }

    public Optional<String> getIdOptional() {
        return Optional.ofNullable(id.get());
    }

    public Optional<String> getDomainOptional() {
        return Optional.ofNullable(domain.get());
    }
}
