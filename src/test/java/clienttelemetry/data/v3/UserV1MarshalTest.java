package clienttelemetry.data.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.microsoft.bond.CompactBinaryWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class UserV1MarshalTest {

    private static UserV1 user() {
        UserV1 user = new UserV1();
        user.setUsername("ada");
        user.setPrefix("sip");
        user.setUiVersion("2.4");
        user.setEndpointType("mobile");
        user.getPstn().setPhoneNumber("+15550100");
        user.getEndpointComposite().setEndpointValue("device-7");
        user.getEndpointComposite().setHashedEndpoint("9f2c");
        user.getUserExtension().put("tenant", "north");
        user.getUserExtension().put("locale", "en-GB");
        return user;
    }

    private static byte[] marshaled(UserV1 user) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        user.marshal(new CompactBinaryWriter(output));
        return output.toByteArray();
    }

    @Test
    public void userReadsBackWithEqualFields() throws IOException {
        UserV1 user = user();
        UserV1 read = new UserV1();
        read.unmarshal(new ByteArrayInputStream(marshaled(user)));

        assertEquals("ada", read.getUsername());
        assertEquals("sip", read.getPrefix());
        assertEquals("2.4", read.getUiVersion());
        assertEquals("", read.getEndpoint());
        assertEquals("mobile", read.getEndpointType());
        assertEquals("+15550100", read.getPstn().getPhoneNumber());
        assertEquals("device-7", read.getEndpointComposite().getEndpointValue());
        assertEquals("", read.getEndpointComposite().getEndpointType());
        assertEquals("9f2c", read.getEndpointComposite().getHashedEndpoint());
        assertEquals(2, read.getUserExtension().size());
        assertEquals("north", read.getUserExtension().get("tenant"));
        assertEquals("en-GB", read.getUserExtension().get("locale"));
        assertTrue(user.memberwiseCompare(read));
    }

    @Test
    public void fieldsAStructDoesNotKnowAreSkipped() throws IOException {
        // Conference knows ids 1 to 3 as strings; the user's nested structs and map are skipped.
        Conference conference = new Conference();
        conference.unmarshal(new ByteArrayInputStream(marshaled(user())));

        assertEquals("ada", conference.getConferenceUri());
        assertEquals("sip", conference.getDomainName());
        assertEquals("2.4", conference.getUriScheme());
    }
}
