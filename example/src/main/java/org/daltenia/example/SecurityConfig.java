package org.daltenia.example;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.Http403ForbiddenEntryPoint;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;

/**
 * Participants' pages are open; everything else, the admin pages and the REST resources, needs the
 * admin login. Method checks are on, so the library's @PreAuthorize rules run.
 */
@Configuration
@EnableMethodSecurity
public class SecurityConfig {

  @Bean
  SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
    // The open paths come before anyRequest, which must stay last and takes everything left.
    // hasRole("ADMIN") matches the role that users() below and @WithMockUser in the tests both
    // give. CsrfTokenRequestAttributeHandler serves the raw token instead of the masked one the
    // default handler gives, so a client can send the cookie value back unchanged.
    http.authorizeHttpRequests(requests -> requests
            .requestMatchers("/", "/survey/**", "/surveylib/**", "/webjars/**", "/error").permitAll()
            .anyRequest().hasRole("ADMIN"))
        // A participant is never asked to log in: what the survey workflow refuses gets 403.
        .exceptionHandling(exceptions -> exceptions.defaultAuthenticationEntryPointFor(
            new Http403ForbiddenEntryPoint(), PathPatternRequestMatcher.withDefaults().matcher("/survey/**")))
        .formLogin(Customizer.withDefaults())
        .httpBasic(Customizer.withDefaults())
        // The token is also in the XSRF-TOKEN cookie, for scripts and other HTTP clients.
        .csrf(csrf -> csrf
            .csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse())
            .csrfTokenRequestHandler(new CsrfTokenRequestAttributeHandler()));
    return http.build();
  }

  @Bean
  InMemoryUserDetailsManager users(@Value("${example.admin.password}") String password) {
    // "{noop}" keeps the password as given, with no encoding. Startup fails if
    // example.admin.password is not set, since the @Value has no default.
    return new InMemoryUserDetailsManager(
        User.withUsername("admin").password("{noop}" + password).roles("ADMIN").build());
  }
}
