/*
 * Turns the on-screen remote buttons into key packets sent over UDP to the connected device. Each
 * click is mapped to a RemoteCommandPacket key and posted to a private HandlerThread, which builds
 * the packet with the session timestamp and sends it to port 9777 of the target address.
 * MainActivity calls connect with the device address to enable the buttons, disconnect to disable
 * them, and release on destroy. The power key also notifies a PowerListener so the activity can
 * check whether the device went off.
 */
package com.jalravex.cinebox.scene.remocon;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.jalravex.cinebox.R;
import com.jalravex.cinebox.util.AppGlobals;
import com.jalravex.cinebox.util.ConvertUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

// 원격 조종기 모듈
public class RemoteController implements View.OnClickListener {
    /**
     * Indexes line up with the buttons array; every id here has a case in onClick.
     */
    private static int[] buttonIds = {
            R.id.power, R.id.mute, R.id.ttx, R.id.sub, R.id.zoom, R.id.blue,
            R.id.prev, R.id.rew, R.id.play_pause, R.id.stop, R.id.ff, R.id.next,
            R.id.sat, R.id.iptv, R.id.sleep, R.id.v_format,
            R.id.pause, R.id.rec, R.id.fav, R.id.audio,
            R.id.epg, R.id.info, R.id.vol_up, R.id.vol_down,
            R.id.up, R.id.down, R.id.left, R.id.right, R.id.ok,
            R.id.page_up, R.id.page_down, R.id.menu, R.id.exit,
            R.id.num_1, R.id.num_2, R.id.num_3,
            R.id.num_4, R.id.num_5, R.id.num_6,
            R.id.num_7, R.id.num_8, R.id.num_9,
            R.id.num_0, R.id.recall, R.id.tv_radio
    };

    /**
     * Entries stay null for ids missing from the layout; those get no listener and are skipped
     * when updating.
     */
    private View[] buttons = new View[buttonIds.length];
    private Handler workerHandler;
    private PowerListener powerListener = null;

    private byte[] targetIp = {127, 0, 0, 1};
    /**
     * Low 32 bits of the clock at connect time, sent in every packet.
     */
    private int timestamp;
    /**
     * Gates onClick and the enabled state of every button.
     */
    private boolean connected = false;

    public interface PowerListener {
        void onPowerClicked();
    }

    /**
     * Must be built after setContentView, since it looks up the buttons in the activity's layout;
     * they start disabled because connected is false.
     */
    public RemoteController(Activity activity) {
        startWorker();
        // 각각의 리모컨 버튼에 해당하는 UI요소들을 얻어서 적재한다.
        // 와 동시에 클릭시의 응답처리기(onClick)를 설정한다.
        for (int i = 0; i < buttonIds.length; i++) {
            buttons[i] = activity.findViewById(buttonIds[i]);
            if (buttons[i] != null) {
                buttons[i].setOnClickListener(this);
            }
        }
        // 버튼 상태를 갱신한다.
        updateButtonState();
    }

    // WorkerThread로 송신명령 전달
    private boolean onWorkerMessage(Message m) {
        // Runs on the worker thread, so socket work stays off the main thread.
        sendPacket((byte[]) m.obj);
        return false;
    }

    // Worker 쓰레드 생성
    private void startWorker() {
        // Make a worker thread that will communicate with the server using UDP.
        HandlerThread handlerThread = new HandlerThread("Remocon_Thread");
        handlerThread.start();

        // 클라이언트가 서버로 보내는 로직을 담당하는 Worker
        workerHandler = new Handler(handlerThread.getLooper(), this::onWorkerMessage);
    }

    // 버튼모양 갱신
    private void updateButtonState() {
        // Buttons follow connected; on Lollipop and later, image buttons are also tinted light
        // when connected and with the disabled colour otherwise.
        for (View button : buttons) {
            if (button != null) {
                button.setEnabled(connected);
                // Tint image buttons.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (button instanceof ImageButton) {
                        int color = AppGlobals.getColor(button.getContext(),
                                connected ? R.color.remocon_text_light : R.color.remocon_text_disable);
                        ((ImageButton) button).setColorFilter(color);
                    }
                }
            }
        }
    }

    // 접속종료
    public void disconnect() {
        // Only input is disabled; targetIp keeps the last address, but onClick stops queuing
        // sends.
        connected = false;
        this.updateButtonState();
    }

    // Stops the worker thread once the packets already queued are sent.
    public void release() {
        workerHandler.getLooper().quitSafely();
    }

    public void setPowerListener(PowerListener listener) {
        this.powerListener = listener;
    }

    // 접속
    public void connect(String ipAddress) {
        // The (int) cast below keeps only the low 32 bits of the millisecond clock; the address
        // must have four dotted parts, or the method logs and returns with targetIp unchanged.
        connected = true;

        // Session value passed with every packet.
        timestamp = (int)System.currentTimeMillis();

        // Save target address and convert it to byte data.
        String[] split = ipAddress.split("\\.");

        // ipAddress 가 제대로 설정되지 않았다면
        if (split.length != 4) {
            Log.e("SAFA_RemoCtrl", "Invalid IP: " + ipAddress);
            return;
        }
        // Each part becomes one byte; values over 127 wrap to negative, e.g. 192 → -64, which
        // keeps the bit pattern InetAddress.getByAddress expects.
        targetIp[0] = (byte)ConvertUtils.parseIntOrDefault(split[0]);
        targetIp[1] = (byte)ConvertUtils.parseIntOrDefault(split[1]);
        targetIp[2] = (byte)ConvertUtils.parseIntOrDefault(split[2]);
        targetIp[3] = (byte)ConvertUtils.parseIntOrDefault(split[3]);

        this.updateButtonState();
    }

    /**
     * Runs on the worker thread. A new socket is opened per key press and closed by
     * try-with-resources; a send error is only printed, so a lost key is not resent.
     */
    public void sendPacket(byte[] data) {
        byte[] sndBytes;

        if (targetIp[0] == 127) {
            // local ip means unconnected state.
            return;
        }

        sndBytes = RemoteCommandPacket.buildPacket(timestamp, data, true, false);
        try (DatagramSocket conn = new DatagramSocket()) {
            InetAddress deviceAddress = InetAddress.getByAddress(targetIp);
            conn.send(new DatagramPacket(sndBytes, sndBytes.length, deviceAddress, 9777));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 버튼 이벤트제어
    @Override
    public void onClick(View v) {
        if (!connected) {
            // 접속되지 않았으면 입력을 무시한다.
            Log.v("SAFA_RemoCtrl", "Disconnected. Ignore key input.");
            return;
        }

        // Every id in buttonIds has a case below, so obj is set for any view this listener is
        // attached to.
        Message msg = Message.obtain();
        switch (v.getId()) {
            case R.id.power:
                msg.obj = RemoteCommandPacket.KEY_REMOTE_POWER;
                // Notified before the packet is queued; MainActivity uses it to ping the device
                // 1500 ms later.
                if (powerListener != null) {
                    powerListener.onPowerClicked();
                }
                break;
            case R.id.mute:
                msg.obj = RemoteCommandPacket.KEY_VOLUME_MUTE; break;
            case R.id.ttx:
                msg.obj = RemoteCommandPacket.KEY_RED; break;
            case R.id.sub:
                msg.obj = RemoteCommandPacket.KEY_GREEN; break;
            case R.id.zoom:
                msg.obj = RemoteCommandPacket.KEY_YELLOW; break;
            case R.id.blue:
                msg.obj = RemoteCommandPacket.KEY_BLUE; break;
            case R.id.prev:
                msg.obj = RemoteCommandPacket.KEY_PREV_STACK; break;
            case R.id.rew:
                msg.obj = RemoteCommandPacket.KEY_REWIND; break;
            case R.id.play_pause:
                msg.obj = RemoteCommandPacket.KEY_PLAY_PAUSE; break;
            case R.id.stop:
                msg.obj = RemoteCommandPacket.KEY_STOP; break;
            case R.id.ff:
                msg.obj = RemoteCommandPacket.KEY_FAST_FORWARD; break;
            case R.id.next:
                msg.obj = RemoteCommandPacket.KEY_NEXT_STACK; break;
            case R.id.sat:
                msg.obj = RemoteCommandPacket.KEY_F7; break;
            case R.id.iptv:
                msg.obj = RemoteCommandPacket.KEY_F2; break;
            case R.id.sleep:
                msg.obj = RemoteCommandPacket.KEY_F8; break;
            case R.id.v_format:
                msg.obj = RemoteCommandPacket.KEY_F9; break;
            case R.id.pause:
                msg.obj = RemoteCommandPacket.KEY_PAUSE; break;
            case R.id.rec:
                msg.obj = RemoteCommandPacket.KEY_RECORD; break;
            case R.id.fav:
                msg.obj = RemoteCommandPacket.KEY_BOOKMARK; break;
            case R.id.audio:
                msg.obj = RemoteCommandPacket.KEY_F1; break;
            case R.id.epg:
                msg.obj = RemoteCommandPacket.KEY_GUIDE; break;
            case R.id.info:
                msg.obj = RemoteCommandPacket.KEY_INFO; break;
            case R.id.vol_up:
                msg.obj = RemoteCommandPacket.KEY_VOLUME_UP; break;
            case R.id.vol_down:
                msg.obj = RemoteCommandPacket.KEY_VOLUME_DOWN; break;
            case R.id.up:
                msg.obj = RemoteCommandPacket.KEY_UP; break;
            case R.id.down:
                msg.obj = RemoteCommandPacket.KEY_DOWN; break;
            case R.id.left:
                msg.obj = RemoteCommandPacket.KEY_LEFT; break;
            case R.id.right:
                msg.obj = RemoteCommandPacket.KEY_RIGHT; break;
            case R.id.ok:
                msg.obj = RemoteCommandPacket.KEY_RETURN; break;
            case R.id.page_up:
                msg.obj = RemoteCommandPacket.KEY_PAGE_UP; break;
            case R.id.page_down:
                msg.obj = RemoteCommandPacket.KEY_PAGE_DOWN; break;
            case R.id.menu:
                msg.obj = RemoteCommandPacket.KEY_MENU; break;
            case R.id.exit:
                msg.obj = RemoteCommandPacket.KEY_ESCAPE; break;
            case R.id.num_1:
                msg.obj = RemoteCommandPacket.KEY_ONE; break;
            case R.id.num_2:
                msg.obj = RemoteCommandPacket.KEY_TWO; break;
            case R.id.num_3:
                msg.obj = RemoteCommandPacket.KEY_THREE; break;
            case R.id.num_4:
                msg.obj = RemoteCommandPacket.KEY_FOUR; break;
            case R.id.num_5:
                msg.obj = RemoteCommandPacket.KEY_FIVE; break;
            case R.id.num_6:
                msg.obj = RemoteCommandPacket.KEY_SIX; break;
            case R.id.num_7:
                msg.obj = RemoteCommandPacket.KEY_SEVEN; break;
            case R.id.num_8:
                msg.obj = RemoteCommandPacket.KEY_EIGHT; break;
            case R.id.num_9:
                msg.obj = RemoteCommandPacket.KEY_NINE; break;
            case R.id.num_0:
                msg.obj = RemoteCommandPacket.KEY_ZERO; break;
            case R.id.recall:
                msg.obj = RemoteCommandPacket.KEY_F4; break;
            case R.id.tv_radio:
                msg.obj = RemoteCommandPacket.KEY_F6; break;
        }
        // Posted to the worker so the UDP send happens off the main thread.
        workerHandler.sendMessage(msg);
    }
}
