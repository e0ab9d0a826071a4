package mimeno.app;

import android.common.FormatValidation;
import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import mimeno.app.login.CardVerification;
import mimeno.app.login.CreateSignUpAccount;

import cn.maketion.uploadSdk.MkxBackUpload;
import cn.maketion.uploadSdk.MkxServer;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.util.PhotoUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;

import org.json.JSONObject;

/**
 * Signs up with a business card: a photo of the card is read by the card-scanning SDK into the
 * form (name, title, mobile, telephone, company), the user corrects it by hand, picks the company
 * to join (FindCorporationActivity answers with result code 20 and the company's name and id) and
 * chooses a password. The form goes to the sign-up service as a CardVerification; the mobile is
 * the account name.
 */
public class CardReaderScanActivity extends BaseActivity implements View.OnClickListener {

    private static final int REQUEST_TAKE_PHOTO = 1000;
    private static final int REQUEST_FIND_CORPORATION = 1010;
    private static final int RESULT_CORPORATION_FOUND = 20;
    private static final int CARD_ACCOUNT_TYPE = 10;

    private EditText name;
    private EditText title;
    private EditText mobile;
    private EditText telephone;
    private EditText password;
    private TextView corporation;
    private Guid joiningCorporationId = Guid.empty;
    private Uri photoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_card_reader_scan);
        AbTitleBar abTitleBar = getTitleBar();
        abTitleBar.setTitleText(R.string.card_reader_title);
        abTitleBar.setLogo(R.drawable.btn_register_back_selector);
        abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardManager.hideKeyboard(mContext);
                finish();
            }
        });
        name = (EditText) findViewById(R.id.card_reader_name);
        title = (EditText) findViewById(R.id.card_reader_position);
        mobile = (EditText) findViewById(R.id.card_reader_mobile);
        telephone = (EditText) findViewById(R.id.card_reader_telephone);
        password = (EditText) findViewById(R.id.card_reader_password);
        corporation = (TextView) findViewById(R.id.card_reader_corporation);
        corporation.setOnClickListener(this);
        ((Button) findViewById(R.id.card_reader_scan)).setOnClickListener(this);
        ((Button) findViewById(R.id.card_reader_commit)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.card_reader_scan:
                photoUri = PhotoUtility.takePhoto(this);
                break;
            case R.id.card_reader_corporation:
                startActivityForResult(new Intent(this, FindCorporationActivity.class), REQUEST_FIND_CORPORATION);
                break;
            case R.id.card_reader_commit:
                KeyboardManager.hideKeyboard(mContext);
                commit();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FIND_CORPORATION && resultCode == RESULT_CORPORATION_FOUND && data != null) {
            corporation.setText(data.getStringExtra("name"));
            Guid id = (Guid) data.getSerializableExtra("id");
            joiningCorporationId = id == null ? Guid.empty : id;
        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK && photoUri != null) {
            String path = PhotoUtility.onPhotoTaken(this, photoUri);
            if (!TextUtils.isEmpty(path)) {
                readCard(path);
            }
        }
    }

    private void readCard(String path) {
        LoadingView.show(this, this, R.string.card_reader_reading);
        MkxServer.getServer(getApplication()).uploadCard(path, new MkxBackUpload() {
            @Override
            public void onBack(int what, JSONObject card) {
                LoadingView.dismiss();
                if (what != MkxServer.UPLOAD_OK || card == null) {
                    showToast(R.string.card_reader_not_recognized);
                    return;
                }
                name.setText(card.optString("name"));
                title.setText(card.optString("title"));
                mobile.setText(card.optString("mobile"));
                telephone.setText(card.optString("tel"));
                if (Guid.isNullOrEmpty(joiningCorporationId)) {
                    corporation.setText(card.optString("company"));
                }
            }
        });
    }

    private void commit() {
        String nameStr = name.getText().toString().trim();
        String corporationName = corporation.getText().toString().trim();
        String mobileStr = FormatValidation.getPhoneNumber(mobile.getText().toString(), true);
        String passwordStr = password.getText().toString();
        if (TextUtils.isEmpty(nameStr)) {
            showToast(R.string.card_reader_please_enter_name);
        } else if (TextUtils.isEmpty(corporationName)) {
            showToast(R.string.card_reader_please_enter_company_name);
        } else if (TextUtils.isEmpty(mobileStr)) {
            showToast(R.string.register_phone_format_wrong);
        } else if (passwordStr.length() > 20 || passwordStr.length() < 6) {
            showToast(R.string.register_password_length);
        } else {
            CardVerification verification = new CardVerification(CARD_ACCOUNT_TYPE, joiningCorporationId,
                    nameStr, corporationName, mobileStr, passwordStr, title.getText().toString().trim(),
                    mobileStr, telephone.getText().toString().trim());
            JsonWriter writer = new JsonWriter();
            CardVerification.serialize(writer, verification);
            LoadingView.show(this, this, R.string.register_judge_email_info);
            CollaborationHeart.getRegisterGlobalEngine().invokeAsync(new CreateSignUpAccount(writer), 3, true,
                    new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                        @Override
                        public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                            LoadingView.dismiss();
                            CreateSignUpAccount.CreateSignUpAccountResult result = ((CreateSignUpAccount) item).getOutput();
                            if (result.code == 0) {
                                showToast(R.string.card_reader_submit_success);
                                finish();
                            } else {
                                showToast(R.string.register_failed);
                            }
                        }

                        @Override
                        public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                            LoadingView.dismiss();
                        }
                    });
        }
    }
}
