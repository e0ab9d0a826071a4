package mimeno.momentgarden.module;

import static org.junit.Assert.assertEquals;

import android.common.Guid;

import mimeno.momentgarden.invokeitems.moment.CreateMoment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A moment as it is sent and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class MomentTest {

    @Test
    public void aMomentsPlaceIsSentAsItIsReadBack() throws Exception {
        Moment moment = new Moment();
        moment.ownerId = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a001");
        moment.text = "At the harbor";
        moment.latitude = 3123050000L;
        moment.longitude = 12147360000L;
        moment.isLocationDetected = true;

        Moment read = Moment.deserialize(new JSONObject(new CreateMoment(moment).getRequestBody()));
        assertEquals(3123050000L, read.latitude);
        assertEquals(12147360000L, read.longitude);
    }
}
