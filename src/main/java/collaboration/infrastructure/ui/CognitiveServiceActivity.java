package collaboration.infrastructure.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import collaboration.infrastructure.ui.andbase.AbTitleBar;

/**
 * Translation of a message ("TranslateText") or transcription of a voice message ("VoiceUrl"),
 * chosen by "CognitiveServiceType". The cognitive service that does the work is an outside service
 * this build does not have: the screen shows the source and says so in place of a result.
 */
public class CognitiveServiceActivity extends BaseActivity {

    public enum CognitiveServiceType {
        TextTranslate, VoiceToText
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_cognitive_service);
        CognitiveServiceType type = (CognitiveServiceType) getIntent().getSerializableExtra("CognitiveServiceType");
        boolean isTranslate = type != CognitiveServiceType.VoiceToText;

        AbTitleBar titleBar = getTitleBar();
        titleBar.setTitleText(isTranslate ? R.string.cognitive_service_translate_title : R.string.cognitive_service_voice_title);
        titleBar.setLogo(R.drawable.btn_iface_selector);
        titleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView source = (TextView) findViewById(R.id.cognitive_service_source);
        source.setText(isTranslate ? getIntent().getStringExtra("TranslateText") : getIntent().getStringExtra("VoiceUrl"));
        TextView result = (TextView) findViewById(R.id.cognitive_service_result);
        result.setText(R.string.cognitive_service_unavailable);
    }
}
