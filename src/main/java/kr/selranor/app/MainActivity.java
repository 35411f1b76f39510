package kr.selranor.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {
  private static final int MAX_STACK = 4;
  // beforeunload 를 취소 가능 이벤트로 보내 페이지가 막았는지(= 저장 대기 중인지) 확인
  private static final String PENDING_JS =
      "(function(){try{var e=new Event('beforeunload',{cancelable:true});window.dispatchEvent(e);return e.defaultPrevented;}catch(x){return false;}})()";

  // Android 버전별 미디어 권한
  private static final String[] MEDIA =
      Build.VERSION.SDK_INT >= 33
          ? new String[] {
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO
          }
          : new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};

  private FrameLayout layer;
  private SelranorChromeClient chrome;
  private ActivityResultLauncher<String[]> mediaPermission;
  private final ArrayList<WebView> stack = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate builds the Capacitor bridge, or the bridge
    // won't include SelranorPlugin.
    registerPlugin(SelranorPlugin.class);
    super.onCreate(savedInstanceState);

    layer = new FrameLayout(this);
    // The layer sits above the bridge content, so child windows cover the main WebView.
    addContentView(layer, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    chrome = new SelranorChromeClient();

    WebView web = bridge.getWebView();
    prepare(web);
    web.setWebChromeClient(chrome);

    // 미디어 권한 요청 결과와 무관하게 업로드 시작 시도 (권한이 없으면 건너뜀)
    mediaPermission =
        registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> startCameraUpload());

    // 시작 4초 뒤 권한 안내
    layer.postDelayed(this::askMediaOnce, 4000);

    // 스택이 살아있으면 최상단 처리 — 그쪽 back 가능하면 그쪽으로, 아니면 통째 close
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        if (!stack.isEmpty()) {
          WebView top = stack.get(stack.size() - 1);
          if (top.canGoBack()) top.goBack();
          else close(top); // 더 갈 곳 없으면 통째로 닫음
        } else {
          // Disabling this callback lets the dispatcher fall through to the default handling for
          // the main WebView. Re-enabling it keeps later presses routed here.
          setEnabled(false);
          getOnBackPressedDispatcher().onBackPressed();
          setEnabled(true);
        }
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    Updater.check(this);
    // This also catches permissions granted in system settings while the app was in the
    // background.
    startCameraUpload(); // 권한이 이미 허용됐으면 업로드 시작
  }

  @Override
  public void onPause() {
    super.onPause();
    // Flushing writes session cookies to disk, so they survive the process being killed.
    CookieManager.getInstance().flush();
  }

  /** 미디어 권한 다 받았는지. */
  private boolean hasMedia() {
    for (String s : MEDIA) {
      if (checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) return false;
    }
    return true;
  }

  /** 권한이 있으면 카메라 사진 업로드 예약. */
  private void startCameraUpload() {
    if (hasMedia()) CameraUpload.schedule(this);
  }

  /**
   * 미디어 권한 안내 — 처음 한 번은 설명 다이얼로그 후 시스템 권한 요청.
   * 이미 물어본 뒤 Android 14+ 에서 일부 사진만 허용된 상태면 "모두 허용"으로 바꾸도록 토스트 안내.
   */
  private void askMediaOnce() {
    // This is posted with a delay, so the activity may already be finishing.
    if (hasMedia() || isFinishing()) return;
    SharedPreferences sp = CameraUpload.prefs(this);
    if (sp.getBoolean("asked", false)) {
      if (Build.VERSION.SDK_INT >= 34
          && checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
              == PackageManager.PERMISSION_GRANTED) {
        Toast.makeText(this, "사진을 자동으로 올리려면 사진 접근을 \"모두 허용\"으로 바꿔 주세요", Toast.LENGTH_LONG).show();
      }
      return;
    }
    // The flag is saved before the dialog shows, so choosing "later" or dismissing it never brings
    // the dialog back. Only the partial-access toast can repeat.
    sp.edit().putBoolean("asked", true).apply(); // 한 번만 안내
    new AlertDialog.Builder(this)
        .setTitle("카메라 사진 자동 올리기")
        .setMessage("찍은 사진·동영상을 와이파이에서 노바프저장소 › 카메라사진 폴더로 자동으로 올려요.\n다음 화면에서 사진 접근을 \"모두 허용\"해 주세요.")
        .setPositiveButton("계속", (d, w) -> mediaPermission.launch(MEDIA))
        .setNegativeButton("나중에", null)
        .show();
  }

  private void prepare(WebView web) {
    WebSettings s = web.getSettings();
    s.setSupportMultipleWindows(true);
    s.setJavaScriptCanOpenWindowsAutomatically(true);
    // 서드파티 쿠키 허용
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
    // 다운로드는 DownloadManager 로 넘김
    web.setDownloadListener((url, ua, contentDisposition, mimeType, l) ->
        download(url, ua, contentDisposition, mimeType));
  }

  /** Android DownloadManager 로 파일 다운로드 + 상태바 알림 + Downloads 폴더 저장. */
  private void download(String url, String userAgent, String contentDisposition, String mimeType) {
    Uri uri = Uri.parse(url);
    String scheme = uri.getScheme();
    // Only http and https can go to DownloadManager. Links such as blob or data get the toast
    // instead.
    if (!"http".equals(scheme) && !"https".equals(scheme)) {
      Toast.makeText(this, "이 파일은 앱에서 받을 수 없어요", Toast.LENGTH_SHORT).show();
      return;
    }
    String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
    DownloadManager.Request req = new DownloadManager.Request(uri);
    // 같은 cookie 세션을 다운로드 요청에도 적용 (=서버 인증 필요한 파일 대응)
    String cookie = CookieManager.getInstance().getCookie(url);
    if (cookie != null) req.addRequestHeader("Cookie", cookie);
    req.addRequestHeader("User-Agent", userAgent);
    req.setMimeType(mimeType);
    req.setTitle(fileName);
    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
    ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
    Toast.makeText(this, fileName + " 받는 중", Toast.LENGTH_SHORT).show();
  }

  /** 새창 자식 WebView 를 스택에 추가, 꽉 차면 가장 오래된 것부터 닫음(메모리). */
  private WebView push() {
    // The oldest child is evicted before the new one is added, so the stack never exceeds
    // MAX_STACK. An evicted view stays in layer until its own save check finishes.
    if (stack.size() >= MAX_STACK) close(stack.get(0));
    WebView src = bridge.getWebView(); // 부모 UA 복제용
    WebView w = new WebView(this);
    WebSettings s = w.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    // Child windows copy the main view's user agent, so servers see one client.
    s.setUserAgentString(src.getSettings().getUserAgentString());
    prepare(w);
    SelranorBridge.attach(this, w); // 네이티브 브리지 연결
    w.setBackgroundColor(Color.WHITE); // 새창 배경 흰색
    w.setWebChromeClient(chrome);
    w.setWebViewClient(new StackClient());
    layer.addView(w, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    stack.add(w);
    w.setTranslationX(getResources().getDisplayMetrics().widthPixels); // 안 보이게 밀어둠
    w.animate().translationX(0).setDuration(220).start();
    return w;
  }

  /** 저장 보장: beforeunload 로 대기 여부 확인(∞대기 금지 ~15s) → 닫고 → 메모리 회수. */
  private void close(WebView w) {
    // Removing first makes close idempotent: a second call for the same view, from back, eviction
    // or window.close, returns here without starting another animation or save check.
    if (!stack.remove(w)) return; // 중복 close 방지
    w.animate()
        .translationX(getResources().getDisplayMetrics().widthPixels) // 우측으로 슬라이드아웃
        .setDuration(180)
        .withEndAction(() -> {
          w.setVisibility(View.GONE); // 애니메이션 끝나면 숨김
          waitSaved(w, System.currentTimeMillis() + 15000); // 저장 끝나면 회수
        })
        .start();
  }

  private void waitSaved(WebView w, long deadline) {
    // The page counts as busy only while it cancels beforeunload. The callback gets the result as
    // a JSON string, so a true result arrives as "true". The first check runs 1.5 s after hiding,
    // so a view with nothing pending is still destroyed about 1.5 s later.
    w.postDelayed(() -> w.evaluateJavascript(PENDING_JS, v -> {
      // With a 15 s deadline and 1.5 s spacing there are at most about ten polls. If the script
      // throws or returns anything but "true", the view is destroyed.
      if ("true".equals(v) && System.currentTimeMillis() < deadline) {
        waitSaved(w, deadline); // 큐 남음 → 기다림
      } else {
        layer.removeView(w); // 회수 전에 UI 에서 떼기
        w.destroy();
      }
    }), 1500); // ~1.5s 간격 확인
  }

  /** selranor 및 카카오 도메인인지 판별. */
  static boolean isSelranor(Uri uri) {
    String h = uri.getHost();
    if (h == null) return false;
    return h.equals("selranor.kr")
        || h.endsWith(".selranor.kr")
        || h.endsWith(".kakao.com");
  }

  private void openOutside(Uri uri) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    } catch (Exception e) {
      Toast.makeText(this, "열 수 있는 앱이 없어요", Toast.LENGTH_SHORT).show();
    }
  }

  /** 스택 자식 WebView 의 out-of-scope 분기 (스택 유지 vs 외부 앱). */
  private class StackClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
      Uri uri = r.getUrl();
      String scheme = uri.getScheme();
      // Google 로그인이면 플러그인이 처리
      SelranorPlugin plugin = (SelranorPlugin) bridge.getPlugin("Selranor").getInstance();
      // The Google login check runs first, for every URL and scheme.
      if (plugin.startGoogleLogin(uri)) return true;
      if ("http".equals(scheme) || "https".equals(scheme)) {
        if (isSelranor(uri)) return false;           // selranor↔selranor = 스택 유지
      } else if ("about".equals(scheme)
          || "blob".equals(scheme)
          || "data".equals(scheme)) {            // about·blob·data 는 자식이 그대로 처리
        return false;
      }
      openOutside(uri);                           // 커스텀 스킴 + 다른 host 는 외부로
      // An empty history means the child window loaded nothing before leaving for an external app.
      // Closing it avoids a blank stacked window.
      if (v.copyBackForwardList().getSize() == 0) close(v);
      return true;
    }
  }

  private class SelranorChromeClient extends BridgeWebChromeClient {
    SelranorChromeClient() {
      super(bridge);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUser, Message msg) {
      WebView child = push();
      ((WebView.WebViewTransport) msg.obj).setWebView(child);
      msg.sendToTarget();
      return true;
    }

    @Override
    public void onCloseWindow(WebView w) {
      // The main WebView is never in the stack, so window.close() from it is ignored.
      if (stack.contains(w)) close(w);
    }
  }
}
