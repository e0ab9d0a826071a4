package mimeno.datacube.ui;

import static mimeno.datacube.ui.DataCubeSession.click;
import static mimeno.datacube.ui.DataCubeSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.common.Guid;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import mimeno.datacube.entity.ReportTemplate;
import mimeno.datacube.entity.UserReportTemplate;
import mimeno.datacube.ui.activity.DCAddReportActivity;
import mimeno.datacube.ui.activity.DCSelectAttributesActivity;
import mimeno.datacube.ui.utils.DCUIHelper;
import mimeno.datacube.ui.widget.ReportEditView;
import mimeno.datacube.ui.widget.ReportEditWrapView;

import collaboration.infrastructure.ui.BaseActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * What a report screen lets into its fields (the "Weekly review" template: a text, a number with
 * four decimals and a percentage), when it lets the report go, and a template field that needs a
 * name.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldValidationTest {
    private final DataCubeSession session = new DataCubeSession();

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void numbersAreKeptToTheirDigitsAndRequiredFieldsHoldTheReportBack() throws Exception {
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ReportTemplate template = new ReportTemplate();
        template.setName("Weekly review");
        template.setTimestamp("2026-02-20 08:00:00");
        UserReportTemplate userTemplate = new UserReportTemplate();
        userTemplate.setReportTemplateId(Guid.parse(DataCubeSession.WEEKLY_REVIEW));
        userTemplate.setReportTemplate(template);
        DCUIHelper.addReport(host, userTemplate);
        DCAddReportActivity screen = session.follow(host, DCAddReportActivity.class);
        final LinearLayout fields = (LinearLayout) screen.findViewById(R.id.contentLayout);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fields.getChildCount() == 3;
            }
        });
        EditText summary = ((ReportEditWrapView) fields.getChildAt(0)).getEdit();
        EditText hours = ((ReportEditView) fields.getChildAt(1)).getEdit();
        EditText done = ((ReportEditView) fields.getChildAt(2)).getEdit();
        TextView send = (TextView) screen.findViewById(R.id.tvRight);

        hours.setText("007");
        assertEquals("7", hours.getText().toString());
        hours.setText(".");
        assertEquals("0.", hours.getText().toString());
        hours.setText("1.23456");
        assertEquals("1.2345", hours.getText().toString());
        done.setText("12345");
        assertEquals("1234", done.getText().toString());
        assertFalse(send.isEnabled());

        summary.setText("Quiet week");
        assertTrue(send.isEnabled());
        // A number still being typed does not count as filled in.
        hours.setText("-");
        assertFalse(send.isEnabled());
        hours.setText("-2.5");
        assertTrue(send.isEnabled());
        summary.setText("");
        assertFalse(send.isEnabled());
    }

    @Test
    public void aTemplateFieldNeedsAName() {
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        DCUIHelper.showSelectAttributes(host, 8);
        DCSelectAttributesActivity field = session.follow(host, DCSelectAttributesActivity.class);
        click(field.findViewById(R.id.tvRight));
        assertEquals("Please name the field", ShadowToast.getTextOfLatestToast());
        assertFalse(field.isFinishing());
    }
}
