/*
 * Runs a hold-to-record screen for a voice clip: a press starts recording to one file path chosen
 * at creation, dragging off the button marks the clip to be dropped, and releasing on the button
 * returns the path and duration as the activity result. The touch listener, the recorder's
 * over-duration callback, a 200 ms volume poll and onDestroy share the recording and isInside
 * flags. Each path that stops the recorder checks and then clears recording, so a clip is stopped
 * once. A result is set only when the clip ends with the finger inside and, on release, only after
 * more than 2000 ms.
 */
package mimeno.momentgarden.ui;

import android.app.Activity;
import android.common.Guid;
import android.common.audio.RecordUtility;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.ui.download.AttachmentDirectory;

public class RecordActivity extends Activity {
	private Button recordButton;
	private ImageView audioRecordVolume;
	private View inView;
	private View outView;
	private RelativeLayout recordAudioLogView;
	/**
	 * True from a successful press until release, timeout or destroy; the volume poll and the
	 * timeout callback do nothing while it is false.
	 */
	private boolean recording = false;
	private RecordUtility recorder = new RecordUtility();
	/**
	 * Elapsed milliseconds of the clip just ended, reset to 0 once the result decision is made.
	 */
	private long secondCount;
	private Handler handler = new Handler();
	/**
	 * Volume images from quietest to loudest, indexed 0 to 4 by the poll below.
	 */
	private final int[] audioRecordVolumeResource = {
			R.drawable.icon_audio_record_volume1,
			R.drawable.icon_audio_record_volume2,
			R.drawable.icon_audio_record_volume3,
			R.drawable.icon_audio_record_volume4,
			R.drawable.icon_audio_record_volume5};
	private TextView record_text;
	private Rect rect;
	/**
	 * Whether the finger was last seen over the button; it decides whether ending a recording
	 * returns the clip.
	 */
	private boolean isInside = false;
	private long startRecordMillis = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Touches outside this window pass to what lies behind it and are still reported here,
		// while the window is stretched to full width below.
		getWindow().setFlags(  
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,  
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);  
		getWindow().setFlags(  
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,  
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);  
		getWindow().setFlags(  
				WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				~WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);  
		
		WindowManager.LayoutParams params = getWindow().getAttributes();  
		params.width = WindowManager.LayoutParams.MATCH_PARENT;  
		getWindow().setAttributes(params);  
		
		setContentView(R.layout.record_view);
		recordButton = (Button) findViewById(R.id.record);
		record_text = (TextView) findViewById(R.id.record_in_view_text);
		record_text.setVisibility(View.GONE);
		audioRecordVolume = (ImageView) findViewById(R.id.audio_record_volume);
		recordAudioLogView = (RelativeLayout) findViewById(R.id.recode_view);
		outView = (View) this.findViewById(R.id.out_view);
		inView = (View) this.findViewById(R.id.in_view);
		outView.setVisibility(View.GONE);
		// One path per activity instance, so every press on this screen records to the same file,
		// and that path is what the result carries.
		String recorderPath = AttachmentDirectory.getFilePath(
				Guid.newGuid(), "audio/collaboration.amr");

		recordButton.setBackgroundResource(R.drawable.moment_button_normal);
		recordButton.setText(R.string.hold_to_record);
		
		recordButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					record_text.setVisibility(View.VISIBLE);
					startRecordMillis = System.currentTimeMillis();
					recordButton.setPressed(true);
					recording = true;
					isInside = true;
					recordButton
							.setBackgroundResource(R.drawable.moment_button_pressed);
					// Get Rect, for check touch event is in button or not
					rect = new Rect(v.getLeft(), v.getTop(), v.getRight(),
							v.getBottom());
					recordAudioLogView.setVisibility(View.VISIBLE);
					// The callback passed here ends the clip when the recorder reports its maximum
					// length; it returns a result only if the finger is still on the button,
					// otherwise it only stops the recorder and the screen stays open.
					if (!recorder.newRecord(recorderPath,
							new RecordUtility.OverMaxDurationListener() {
								public void overDuration() {
									if (recording) {
										// Duration is measured from the press time rather than
										// reported by the recorder.
										secondCount = System
												.currentTimeMillis()
												- startRecordMillis;
										Toast.makeText(
												RecordActivity.this,
												R.string.moment_over_record_duration,
												Toast.LENGTH_SHORT).show();
										recordButton
												.setBackgroundResource(R.drawable.moment_button_normal);
										recordAudioLogView
												.setVisibility(View.GONE);
										recorder.stopAndReleaseRecord();
										recording = false;
										if (isInside) {
											Intent intent = new Intent(
													RecordActivity.this,
													NewMomentActivity.class);
											intent.putExtra("recorderPath",
													recorderPath);
											intent.putExtra("milliSecondCount",
													(int) secondCount);
											setResult(RESULT_OK, intent);
											finish();
										}
										secondCount = 0;
									}
								}
							})) {
						// The recorder did not start: nothing is shown as recording and a release
						// returns no result.
						recording = false;
						record_text.setVisibility(View.GONE);
						recordAudioLogView.setVisibility(View.GONE);
						recordButton.setBackgroundResource(R.drawable.moment_button_normal);
						return false;
					}

					// Starts in the inside state, since the press began on the button.
					recordAudioLogView.findViewById(R.id.out_view)
							.setVisibility(View.GONE);
					recordAudioLogView.findViewById(R.id.in_view).setVisibility(
							View.VISIBLE);

				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// The Rect holds the button's bounds in its parent's coordinates, while getX
					// and getY are relative to the button, so left and top are added; e.g. left
					// 100 and x 30 test point 130, inside while it is below the right edge.
					if (rect.contains(v.getLeft() + (int) event.getX(), v
							.getTop() + (int) event.getY())) {
						recordButton.setPressed(true);
						isInside = true;
						recordAudioLogView.findViewById(R.id.out_view)
								.setVisibility(View.GONE);
						recordAudioLogView.findViewById(R.id.in_view)
								.setVisibility(View.VISIBLE);
						recordButton
								.setBackgroundResource(R.drawable.moment_button_pressed);
					} else {
						recordButton.setPressed(false);
						isInside = false;
						recordAudioLogView.findViewById(R.id.out_view)
								.setVisibility(View.VISIBLE);
						recordAudioLogView.findViewById(R.id.in_view)
								.setVisibility(View.GONE);
						recordButton
								.setBackgroundResource(R.drawable.moment_button_normal);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					record_text.setVisibility(View.GONE);
					recordButton.setPressed(false);
					recordButton
							.setBackgroundResource(R.drawable.moment_button_normal);
					// Skipped when the press failed to start the recorder or the timeout already
					// ended the clip.
					if (recording) {
						secondCount = System.currentTimeMillis()
								- startRecordMillis;
						recordAudioLogView.setVisibility(View.GONE);
						outView.setVisibility(View.GONE);
						inView.setVisibility(View.VISIBLE);
						audioRecordVolume
								.setImageResource(audioRecordVolumeResource[0]);
						recorder.stopAndReleaseRecord();
						recording = false;

						if (isInside) {
							// Exactly 2000 ms still counts as too short: the clip is stopped but
							// not returned, and the panel is shown again for another attempt.
							if (secondCount <= 2000) {
								inView.setVisibility(View.VISIBLE);
								recordAudioLogView.setVisibility(View.VISIBLE);
								outView.setVisibility(View.GONE);
								Toast.makeText(RecordActivity.this,
										R.string.moment_record_too_short,
										Toast.LENGTH_SHORT).show();
							} else {
								Intent intent = new Intent(RecordActivity.this,
										NewMomentActivity.class);
								intent.putExtra("recorderPath", recorderPath);
								intent.putExtra("milliSecondCount",
										(int) secondCount);
								setResult(RESULT_OK, intent);
								finish();
							}
						} else {
							// Released outside the button: the clip is dropped without a result
							// and the panel resets to the inside state.
							inView.setVisibility(View.VISIBLE);
							recordAudioLogView.setVisibility(View.VISIBLE);
							outView.setVisibility(View.GONE);
						}
						secondCount = 0;
					}
				}
				// Returning false lets the button's own touch handling also see each event.
				return false;
			}
		});

		handler.postDelayed(new Runnable() {
			public void run() {
				if (recording) {
					// A level of 0 leaves the current image; otherwise each 5000 raises the image
					// by one, capped at the last, e.g. 12000 / 5000 = 2 picks the third image and
					// 30000 gives 6, capped to 4.
					int ratio = recorder.getVisualizer();
					if (ratio != 0) {
						ratio = ratio / 5000;
						if (ratio > 4) {
							ratio = 4;
						}

						audioRecordVolume
								.setImageResource(audioRecordVolumeResource[ratio]);
					}
				}
				// The poll reposts itself every 200 ms even when idle and stops only when
				// onDestroy clears the handler.
				handler.postDelayed(this, 200);

			}
		}, 200);
	}

	@Override
	protected void onDestroy() {
		// Removing callbacks first keeps the poll from reaching the recorder or views after they
		// are nulled below.
		handler.removeCallbacksAndMessages(null);
		// Leaving mid-press stops the recorder without returning any result.
		if (recording) {
			recorder.stopAndReleaseRecord();
			recording = false;
		}
		recordButton = null;
		recordAudioLogView = null;
		audioRecordVolume = null;
		outView = null;
		inView = null;
		record_text = null;
		recorder = null;
		setContentView(R.layout.view_null);
		super.onDestroy();
	}

}
