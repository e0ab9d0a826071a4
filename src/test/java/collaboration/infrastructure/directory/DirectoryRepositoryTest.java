package collaboration.infrastructure.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.common.Guid;
import android.common.Storage;
import android.common.http.HttpCacheDb;
import android.common.http.HttpEngine;
import android.content.Context;
import android.os.Looper;

import collaboration.infrastructure.directory.models.DirectoryOrganization;
import collaboration.infrastructure.directory.models.DirectoryUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DirectoryRepositoryTest {

	private static final Guid USER_ID = Guid.parse("5f0c2a7e00014a108b2000000000a001");
	private static final Guid ORGANIZATION_ID = Guid.parse("5f0c2a7e00024a108b2000000000b001");

	private StubServer server;
	private Context context;
	private Storage storage;

	/** What a repository call answered: the object, and whether it came from the network. */
	private static class Answer<T> implements DirectoryRepository.OnUserData, DirectoryRepository.OnOrganizationData {
		volatile Object value;
		volatile boolean fromNetwork;
		volatile boolean answered;

		public void onSuccess(DirectoryUser user, boolean fromNetwork) {
			answer(user, fromNetwork);
		}

		public void onSuccess(DirectoryOrganization organization, boolean fromNetwork) {
			answer(organization, fromNetwork);
		}

		public void onFailure() {
			answered = true;
		}

		private void answer(Object value, boolean fromNetwork) {
			this.value = value;
			this.fromNetwork = fromNetwork;
			answered = true;
		}

		/** Runs the main looper, where the repository's callbacks arrive, until one does. */
		Answer<T> await() throws InterruptedException {
			long deadline = System.currentTimeMillis() + 20000;
			while (!answered && System.currentTimeMillis() < deadline) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertTrue("no answer", answered);
			return this;
		}
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		HttpCacheDb.init(context);
		server = StubServer.start(0);
		Storage.initialize(context, "ioffice");
		storage = Storage.createUserStorage(USER_ID);
	}

	@After
	public void tearDown() {
		server.stop();
		HttpCacheDb.close();
	}

	@Test
	public void usersAndOrganizationsComeFromTheServiceAndAreReadBackFromTheDatabase() throws Exception {
		HttpEngine engine = new HttpEngine(server.root() + "directory/", "token", null);
		DirectoryRepository online = new DirectoryRepository(context, storage, engine);

		Answer<DirectoryUser> user = new Answer<DirectoryUser>();
		online.getUser(USER_ID, user);
		Answer<DirectoryOrganization> organization = new Answer<DirectoryOrganization>();
		online.getOrganization(ORGANIZATION_ID, organization);
		assertTrue(user.await().fromNetwork);
		assertTrue(organization.await().fromNetwork);
		assertEquals("Alex Rivera", ((DirectoryUser) user.value).name);
		assertEquals("Engineering", ((DirectoryOrganization) organization.value).name);

		// a new repository without a network finds both in the database
		DirectoryRepository offline = new DirectoryRepository(context, storage, null);
		Answer<DirectoryUser> storedUser = new Answer<DirectoryUser>();
		offline.getUser(USER_ID, storedUser);
		Answer<DirectoryOrganization> storedOrganization = new Answer<DirectoryOrganization>();
		offline.getOrganization(ORGANIZATION_ID, storedOrganization);

		assertFalse(storedUser.await().fromNetwork);
		DirectoryUser read = (DirectoryUser) storedUser.value;
		assertEquals(USER_ID, read.id);
		assertEquals(ORGANIZATION_ID, read.organizationId);
		assertEquals("Field engineer", read.title);
		assertEquals("alex.rivera@example.com", read.email);
		assertEquals(Guid.parse("5f0c2a7e00034a108b2000000000c001"), read.portraitId);
		assertEquals("{\"CoverId\":\"5f0c2a7e-0003-4a10-8b20-00000000c002\"}", read.emotionImagesJson);
		assertFalse(storedOrganization.await().fromNetwork);
		DirectoryOrganization readOrganization = (DirectoryOrganization) storedOrganization.value;
		assertEquals(Guid.empty, readOrganization.parentId);
		assertEquals("engineering@example.com", readOrganization.email);
		assertEquals(2, readOrganization.position);
		assertEquals(2, server.requests().size());
	}
}
