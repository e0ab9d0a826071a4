package collaboration.infrastructure.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.DirectoryCorporation;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.externaluser.ExternalUserAddExternalUserActivity;
import collaboration.infrastructure.ui.externaluser.HandleFailure;
import collaboration.infrastructure.ui.externaluser.HandleSuccess;
import collaboration.infrastructure.ui.externaluser.Search;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

/**
 * Scans another user's QR code (their account name, as MyQrActivity shows it) and offers to add
 * that user as an external user. A code that finds no one to add shows why and scans again.
 */
public class QrCaptureActivity extends BaseActivity implements QRCodeView.Delegate {

    private ZXingView qrCodeView;
    private Search search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_qr_capture);
        AbTitleBar titleBar = getTitleBar();
        titleBar.setTitleText(R.string.capture_title);
        titleBar.setLogo(R.drawable.qr_back_selector);
        titleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        qrCodeView = (ZXingView) findViewById(R.id.zxingview);
        qrCodeView.setDelegate(this);
        search = new Search(this, new HandleSuccess() {
            @Override
            public void handleSuccess(DirectoryUser user, DirectoryCorporation corporation, String defaultImageHubService) {
                Intent intent = new Intent(QrCaptureActivity.this, ExternalUserAddExternalUserActivity.class);
                intent.putExtra("DirectoryUser", user);
                intent.putExtra("DirectoryCorporation", corporation);
                intent.putExtra("DefaultImageHubService", defaultImageHubService);
                startActivity(intent);
                finish();
            }
        }, new HandleFailure() {
            @Override
            public void handleFailure(int messageResId) {
                Toast.makeText(QrCaptureActivity.this, messageResId, Toast.LENGTH_SHORT).show();
                qrCodeView.startSpot();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        qrCodeView.startCamera();
        qrCodeView.startSpotAndShowRect();
    }

    @Override
    protected void onStop() {
        qrCodeView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        qrCodeView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        search.search(result);
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Toast.makeText(this, R.string.capture_open_camera_error, Toast.LENGTH_SHORT).show();
    }
}
