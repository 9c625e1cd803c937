/*
 * Boots the Spring application with Azure's storage auto-configuration excluded, so its storage
 * beans are not created automatically.
 */
package bhpl.modak.adls;

import com.azure.spring.autoconfigure.storage.StorageAutoConfiguration;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(exclude = StorageAutoConfiguration.class)
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
