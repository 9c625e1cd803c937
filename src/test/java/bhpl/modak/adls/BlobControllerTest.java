/*
 * Drives the blob-writing endpoint end to end under the "standins" profile. Each test posts a JSON
 * body naming an h2 source and an SQL query to /blob/writeBlobFile and expects "file was updated".
 * It then reads the resulting blob from the "tests" container through a client built from the
 * connection string. One test seeds a table over JDBC and checks the blob text. The other checks
 * that a failing query writes no blob and leaves the session count unchanged.
 */
package bhpl.modak.adls;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import java.sql.DriverManager;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.util.NestedServletException;

@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("standins")
class BlobControllerTest {

    @Autowired MockMvc mvc;
    @Value("${storage.connection-string}") String connectionString;
    @Value("${db.url}") String dbUrl;

    BlobClient write(String blob, String query) throws Exception {
        // The query is spliced into the JSON unescaped, so it must contain no double quotes or
        // backslashes.
        mvc.perform(post("/blob/writeBlobFile?blobLocation=tests/" + blob).contentType("application/json")
                .content("{\"source_details\":\"h2\",\"query\":\"" + query + "\"}"))
                .andExpect(content().string("file was updated"));
        return blob(blob);
    }

    BlobClient blob(String blob) {
        return new BlobServiceClientBuilder().connectionString(connectionString).buildClient()
                .getBlobContainerClient("tests").getBlobClient(blob);
    }

    @Test
    void writesQueryRowsIntoBlob() throws Exception {
        DriverManager.getConnection(dbUrl, "sa", "").createStatement()
                .execute("CREATE TABLE ITEMS(ID NUMBER, NAME VARCHAR2(9)); INSERT INTO ITEMS VALUES (1, 'apple'), (2, 'pear')");
        BlobClient blob = write("rows.txt", "SELECT * FROM ITEMS ORDER BY ID");
        // Rows arrive ordered by ID, each rendered as a column-to-value map inside the list's
        // printed form.
        assertEquals("[{ID=1, NAME=apple}, {ID=2, NAME=pear}]", blob.downloadContent().toString());
    }

    @Test
    void failingQueryWritesNoBlob() throws Exception {
        String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
        String open = write("s.txt", sessions).downloadContent().toString();
        // A query on a missing table escapes the endpoint and surfaces through MockMvc as
        // NestedServletException.
        assertThrows(NestedServletException.class, () -> write("bad.txt", "SELECT * FROM MISSING"));
        assertFalse(blob("bad.txt").exists());
        // The same count as before proves the failed request left no extra database session open.
        assertEquals(open, write("s.txt", sessions).downloadContent().toString());
    }
}
