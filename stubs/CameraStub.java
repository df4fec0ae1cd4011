/*
 * CameraStub: a stand-in for the phone's camera, which these machines lack. Tests give it to
 * QRCodeScanner through LocalQrCamera. It looks at one QR code: the text passed to show() is drawn
 * as a QR image (ZXing's encoder) and sent as the luminance frames a camera would send, ten a
 * second, until the scanner closes it. It binds no CameraX camera, so torch, focus and exposure
 * have nothing to act on. The scanner's decoding and everything after it run as they do on a phone.
 */
import android.content.Context;
import androidx.camera.core.Camera;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.LifecycleOwner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solletro.android.QrCamera;
import com.solletro.android.QrFrame;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class CameraStub implements QrCamera {
    static final int W = 320, H = 240;
    private volatile String shown;

    /** Points the camera at a QR code holding {@code text}. */
    public void show(String text) { shown = text; }

    @Override
    public AutoCloseable start(Context context, LifecycleOwner owner, PreviewView previewView,
                               Function1<? super Camera, Unit> onCamera, Function1<? super QrFrame, Unit> onFrame) {
        onCamera.invoke(null);
        Thread camera = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    String text = shown;
                    if (text != null) onFrame.invoke(frame(text));
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                // closed by the scanner
            }
        }, "camera-stub");
        camera.setDaemon(true);
        camera.start();
        return camera::interrupt;
    }

    /** A W x H grey frame with the QR code for {@code text} on a white quiet zone. */
    static QrFrame frame(String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, W, H);
            byte[] y = new byte[W * H];
            for (int r = 0; r < H; r++)
                for (int c = 0; c < W; c++) y[r * W + c] = (byte) (m.get(c, r) ? 0 : 255);
            return new QrFrame(y, W, H, W);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
