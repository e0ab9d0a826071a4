package com.garmedor.mindradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.common.Guid;
import android.common.Storage;

import com.garmedor.mindradar.module.Answer;
import com.garmedor.mindradar.module.Draft;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MindRadarDBTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void draftsAreKeptPerUserAndSheetAndReplacedWhole() {
		Storage.initialize(app, "ioffice");
		Guid me = Guid.newGuid();
		Guid sheet = Guid.newGuid();
		Guid travel = Guid.newGuid();
		Guid idea = Guid.newGuid();
		MindRadarDB db = new MindRadarDB(app, Storage.createUserStorage(me));
		assertNull(db.getDraft(me, sheet));

		List<Draft> drafts = new ArrayList<Draft>();
		drafts.add(draft(travel, null, true));
		drafts.add(draft(idea, "Shorter talks", false));
		db.setDraft(drafts, me, sheet, 1);

		// Read back by a new instance, as the next screen does.
		MindRadarDB.DraftRow row = new MindRadarDB(app, Storage.createUserStorage(me)).getDraft(me, sheet);
		assertEquals(1, row.position);
		assertEquals(2, row.draftList.size());
		assertTrue(row.draftsMap.get(travel).answer.choice1);
		assertFalse(row.draftsMap.get(travel).answer.choice0);
		assertNull(row.draftsMap.get(travel).answer.text);
		assertEquals("Shorter talks", row.draftsMap.get(idea).answer.text);
		// Another sheet, or another user, has none.
		assertNull(db.getDraft(me, Guid.newGuid()));
		assertNull(db.getDraft(Guid.newGuid(), sheet));

		// A later save replaces the earlier one, even with no answers left.
		db.setDraft(new ArrayList<Draft>(), me, sheet, 0);
		row = db.getDraft(me, sheet);
		assertEquals(0, row.position);
		assertTrue(row.draftList.isEmpty());
		assertFalse(row.draftsMap.containsKey(travel));
	}

	private static Draft draft(Guid questionId, String text, boolean secondChoice) {
		Draft draft = new Draft();
		draft.id = questionId;
		draft.answer = new Answer();
		draft.answer.questionId = questionId;
		draft.answer.text = text;
		draft.answer.choice1 = secondChoice;
		return draft;
	}
}
