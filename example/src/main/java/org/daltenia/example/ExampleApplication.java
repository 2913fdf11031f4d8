package org.daltenia.example;

import java.util.List;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * A host of the survey library: it scans org.daltenia, so the library's beans, entities and
 * repositories join its own.
 */
@SpringBootApplication(scanBasePackages = "org.daltenia")
@AutoConfigurationPackage(basePackages = "org.daltenia")
public class ExampleApplication {

  public static void main(String[] args) {
    SpringApplication.run(ExampleApplication.class, args);
  }

  /**
   * Seeds a few participants into an empty database.
   */
  @Bean
  CommandLineRunner seedParticipants(ParticipantRepository repository) {
    return args -> {
      // Seeding only into an empty table keeps a restart from inserting the same uuids again,
      // which the unique uuid column would refuse.
      if (repository.count() == 0) {
        // The tests rely on these rows: ExampleTest.ADA is the first uuid, and the admin pages
        // must show "Ada Lovelace" for it.
        repository.saveAll(List.of(
            new Participant("Ada Lovelace", "6f1c2a4e-0d57-4b3a-9a1e-000000000001"),
            new Participant("Ben Okafor", "6f1c2a4e-0d57-4b3a-9a1e-000000000002"),
            new Participant("Chen Wei", "6f1c2a4e-0d57-4b3a-9a1e-000000000003")));
      }
    };
  }
}
