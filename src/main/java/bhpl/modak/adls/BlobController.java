/*
 * Runs a SQL query taken from the JSON request body against an Oracle database and writes the
 * resulting rows, as text, into an Azure blob named by a request parameter. Database and storage
 * settings come from the Spring Environment, with a fallback for each. The database connection is
 * opened first and closed in a finally block after the blob write.
 */
package bhpl.modak.adls;

import com.azure.spring.autoconfigure.storage.resource.AzureStorageResourcePatternResolver;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.WritableResource;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("blob")
public class BlobController {

    @Autowired
    private Environment env;

    /**
     * The body must be a JSON object with string fields source_details and query, and blobLocation
     * is the path inside the storage account.
     */
    @PostMapping(value = "/writeBlobFile")
    public String writeBlobFile(@RequestParam String blobLocation, @RequestBody JsonNode blobInfo) throws IOException, SQLException {

        final String JDBC_DRIVER = "oracle.jdbc.OracleDriver";
        final String DB_URL = env.getProperty("db.url", "jdbc:oracle:thin:@10.50.0.206:1521:orcl");
        final String USER = env.getProperty("db.user", "<DB_USER>");
        final String PASS = env.getProperty("db.password", "<DB_PASSWORD>");
        QueryRunner queryRunner = new QueryRunner();

        Connection conn = null;
        // Registers the Oracle driver class so that DriverManager can resolve the jdbc:oracle URL.
        DbUtils.loadDriver(JDBC_DRIVER);

        System.out.println("Connecting to database...");
        // The connection is opened outside the try, so a failure here ends the call before there
        // is anything to close.
        conn = DriverManager.getConnection(DB_URL, USER, PASS);

        try {
            Gson gson = new Gson();
            // Converts the Jackson node to a Gson tree through its JSON text. A missing key makes
            // get return null, and the following getAsString call then throws.
            JsonObject jsonobj = gson.fromJson(blobInfo.toString(), JsonObject.class);

            String sourceDetailsString = jsonobj.get("source_details").getAsString();
            String query = jsonobj.get("query").getAsString();

            // MapListHandler turns each row into a column-name-to-value map. An empty result gives
            // an empty list, which is written as "[]".
            List<Map<String, Object>> result = queryRunner.query(conn, query, new MapListHandler());

            System.out.println(result);
            String searchLocation = "azure-blob://" + blobLocation;
            String connectionString = env.getProperty("storage.connection-string", "DefaultEndpointsProtocol=https;AccountName=examplestorage;AccountKey=<STORAGE_ACCOUNT_KEY>");
            String endpoint = env.getProperty("storage.endpoint", "https://examplestorage.example/");
            BlobServiceClient client = new BlobServiceClientBuilder()
                    .connectionString(connectionString)
                    .endpoint(endpoint)
                    .buildClient();

            AzureStorageResourcePatternResolver storageResourcePatternResolver = new AzureStorageResourcePatternResolver(client);
            System.out.println(storageResourcePatternResolver);
            Resource resource = storageResourcePatternResolver.getResource(searchLocation);
            System.out.println(resource);
            // The cast requires the resolved resource to be writable, or it throws
            // ClassCastException.
            OutputStream os = ((WritableResource) resource).getOutputStream();

            System.out.println("Decoded string: " + result);
            // The rows are written in List.toString form, such as [{ID=1, NAME=a}], encoded with
            // the platform default charset.
            os.write(result.toString().getBytes());
            // the blob content is only committed once the stream is closed
            os.close();
        } finally {
            // This closes the connection even when the query or the blob write throws.
            DbUtils.close(conn);
        }

        return "file was updated";
    }
}
