package collaboration.infrastructure.directory.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.common.Guid;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectoryUserTest {

	@Test
	public void parsesTheDirectoryServicesUser() throws Exception {
		DirectoryUser user = DirectoryUser.deserialize(new JSONObject("{\"Id\":\"5f0c2a7e-0001-4a10-8b20-00000000a002\","
				+ "\"OrganizationId\":\"5f0c2a7e00024a108b2000000000b001\",\"Name\":\"Sam Okafor\",\"PortraitId\":\"\","
				+ "\"Title\":\"Buyer\",\"Mobile\":\"+1 555 0102\",\"TechLevel\":\"Junior\",\"Disabled\":true}"));

		assertEquals(Guid.parse("5f0c2a7e00014a108b2000000000a002"), user.id);
		assertEquals(Guid.parse("5f0c2a7e00024a108b2000000000b001"), user.organizationId);
		assertEquals("Sam Okafor", user.name);
		assertEquals(Guid.empty, user.portraitId);
		assertEquals("Buyer", user.title);
		assertEquals("+1 555 0102", user.mobile);
		assertEquals("Junior", user.techLevel);
		assertEquals("", user.email);
		assertTrue(user.disabled);
	}
}
