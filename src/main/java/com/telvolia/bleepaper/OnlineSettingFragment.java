/*
 * Lets the user type, scan or clear the settings for a server, checks them with a login request
 * and a version request, and saves the result as JSON in shared preferences. Typed or scanned
 * values go through register, which validates the three fields and may first ask to wipe the saved
 * config. connectToServer then logs in on a worker thread and, on success, hands off to
 * checkServerVersion, which sets the version and RabbitMQ flag and saves the config. The
 * serverConfig field links these steps, and every view update is posted back to the main looper.
 */
package com.telvolia.bleepaper;

import static com.telvolia.bleepaper.utils.Common.hideKeyboard;
import static com.telvolia.bleepaper.utils.Common.showToast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.telvolia.bleepaper.config.ServerConfig;
import com.telvolia.bleepaper.dialog.AlertDialogCallback;
import com.telvolia.bleepaper.dialog.AlertDialogFragment;
import com.telvolia.bleepaper.utils.Common;
import com.telvolia.bleepaper.utils.encrypt.AESEncryption;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineSettingFragment extends Fragment {
  private static final String TAG = OnlineSettingFragment.class.getSimpleName();
  /**
   * Preferences file and key: read in onCreateView and written by clearServerConfig and
   * checkServerVersion.
   */
  private final static String PREFERENCES_NAME = "preferences";
  private final static String SERVER_CONFIG = "server_config";
  private Context context;
  private Fragment self;

  private MaterialEditText etUrl, etUsername, etPassword;
  private ProgressBar pbLoader;
  private TextView tvMessage;

  /**
   * Null until onCreateView loads it. clearServerConfig changes only the stored copy, so this
   * field keeps its value until a later login replaces it.
   */
  private ServerConfig serverConfig = null;
  /**
   * Stays empty when no argument is given, so the title then begins with " | ".
   */
  private String preTitle = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.context = getActivity();
    this.self = this;
    setHasOptionsMenu(true);

    // If preTitle arg exist
    if(getArguments() != null){
      // The caller must store a String under "preTitle", since the Serializable is cast straight
      // to String.
      this.preTitle = (String) getArguments().getSerializable("preTitle");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ((AppCompatActivity) context).getSupportActionBar().setTitle(preTitle+" | "+getResources().getString(R.string.title_setting));
    ((AppCompatActivity) context).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    View rootView = inflater.inflate(R.layout.fragment_online_setting, container, false);
    Button btnRegister = rootView.findViewById(R.id.btnRegister);
    Button btnClear = rootView.findViewById(R.id.btnClear);
    ImageView ivScan = rootView.findViewById(R.id.ivScan);
    etUrl = rootView.findViewById(R.id.etUrl);
    etUsername = rootView.findViewById(R.id.etUsername);
    etPassword = rootView.findViewById(R.id.etPassword);
    pbLoader = rootView.findViewById(R.id.pbLoader);
    tvMessage = rootView.findViewById(R.id.tvMessage);

    // Load the saved server config
    Gson gson = new Gson();
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    String json = preferences.getString(SERVER_CONFIG, "");
    // Gson returns null for the empty default string, so on first use serverConfig stays null and
    // the fields stay blank.
    serverConfig = gson.fromJson(json, ServerConfig.class);

    // If server config exist
    if(serverConfig != null && !"".equals(serverConfig.getUrl())){
      etUrl.setText(serverConfig.getUrl());
      etUsername.setText(serverConfig.getUsername());
      etPassword.setText(serverConfig.getPassword());
    }


    btnRegister.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideKeyboard(v);
        register();
      }
    });

    // Clear all setting
    btnClear.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Do nothing if data is not valid
        if(!validText()) return;


        // The confirm dialog appears only when a config with a URL is held. Otherwise the button
        // does nothing after validation.
        if(serverConfig != null && serverConfig.getUrl() != null) {
          AlertDialogFragment alertDialogFragment = new AlertDialogFragment(R.string.warn_title, R.string.are_you_sure_to_clear, R.drawable.ic_warn, new AlertDialogCallback() {
            @Override
            public void onPositiveButtonClicked() {
              // Remove
              clearServerConfig();
              // Clear input view
              etUrl.setText("");
              etUsername.setText("");
              etPassword.setText("");
              Toast.makeText(context, R.string.remove_success, Toast.LENGTH_SHORT).show();
            }
          });
          alertDialogFragment.show(getFragmentManager(), "alert");
        }

      }
    });


    ivScan.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Built for this fragment so that the scan result comes back to this fragment's
        // onActivityResult.
        IntentIntegrator integrator = IntentIntegrator.forSupportFragment(self);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setCaptureActivity(CustomScannerActivity.class);
        integrator.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);  // Use a specific camera of the device
        integrator.setBeepEnabled(true);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
      }
    });

    return rootView;
  }

  // Receive result from scanning
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Null means the result did not come from the scanner, so it is passed on to super.
    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
    if(result != null) {
      if(result.getContents() == null) {
        showToast(context, "You cancelled the scanning");
      } else {
        // The decrypted text must have the form url?first=value&second=value. For example,
        // "host:8080?u=a&p=b=c" gives url "host:8080", username "a" and password "b=c".
        String content = AESEncryption.decrypt(result.getContents());
        if(content == null){
          showToast(context, "Decryption failure!");
          return;
        }
        String urlSegment[] = content.split("\\?");
        // Text with no '?' or with more than one '?' is rejected.
        if(urlSegment.length != 2){
          showToast(context, "Incorrect format!");
          return;
        }
        else{
          String url = urlSegment[0];
          String parameters = urlSegment[1];
          String authSegment[] = parameters.split("\\&");

          if(authSegment.length != 2) {
            showToast(context, "Incorrect format!");
            return;
          }
          else{
            // Parameter names are not checked. The first pair becomes the username and the second
            // the password, and only the text after the first '=' is used. A pair with no '='
            // gives "", which register's validation then rejects.
            String username = authSegment[0].split("=", 2).length == 2 ? authSegment[0].split("=", 2)[1] : "";
            String password = authSegment[1].split("=", 2).length == 2 ? authSegment[1].split("=", 2)[1] : "";

            etUrl.setText(url);
            etUsername.setText(username);
            etPassword.setText(password);

            // Register it
            register();
          }
        }
      }
    } else {
      super.onActivityResult(requestCode, resultCode, intent);
    }
  }


  /** Register function */
  private void register(){
    // Do nothing if data is not valid
    if(!validText()) return;


    // With no held URL it logs in at once. Otherwise the user must confirm wiping the saved
    // config, and cancelling leaves everything unchanged.
    if(serverConfig == null || serverConfig.getUrl() == null) {
      connectToServer();
    }
    else{
      // On confirm the stored config is wiped before the login request, so a failed login leaves
      // only the empty config in preferences.
      AlertDialogFragment alertDialogFragment = new AlertDialogFragment(R.string.warn_title, R.string.are_you_sure_to_clear, R.drawable.ic_warn, new AlertDialogCallback() {
        @Override
        public void onPositiveButtonClicked() {
          // clearServerConfig
          clearServerConfig();

          // Connect to server after remove config
          connectToServer();
        }
      });
      alertDialogFragment.show(getFragmentManager(), "alert");
    }

  }


  /** Validate the input text */
  private boolean validText(){
    // Values are trimmed, so a field holding only spaces counts as empty.
    String url = etUrl.getText().toString().trim();
    String username = etUsername.getText().toString().trim();
    String password = etPassword.getText().toString().trim();


    boolean validate = true;
    if("".equals(url) || "".equals(username) || "".equals(password)){
      validate = false;
    }

    if(!validate){
      Common.showToast(context, R.string.text_data_is_not_valid);
    }
    return validate;
  }


  /** Remove server setting from local */
  private void clearServerConfig(){
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    // Stores a default ServerConfig instead of removing the key, so the next load gives a non-null
    // object. commit writes synchronously.
    editor.putString(SERVER_CONFIG, new Gson().toJson(new ServerConfig()));
    editor.commit();
  }


  /** Connect to server */
  private void connectToServer(){
    // Read on the main thread before the worker starts, because the worker must not touch the
    // views.
    final String url = etUrl.getText().toString().trim();
    final String account = etUsername.getText().toString().trim();
    final String password = etPassword.getText().toString().trim();

    tvMessage.setText("Connect to server...");
    displayLoader(true);

    // Each call makes its own single-thread executor. The shutdown below lets the queued task
    // finish and then ends the thread.
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    Handler handler = new Handler(Looper.getMainLooper());
    executorService.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // Request
          final JSONObject res = Common.request(url+"/esl/v1/accounts/login", "GET", account, password);

          // The response is read on the main thread. A missing "status" or "result" throws
          // JSONException, which shows the no-internet message even when the request itself
          // returned.
          handler.post(new Runnable() {
            @Override
            public void run() {
              try {
                int status = res.getInt("status");
                JSONObject accountData = res.getJSONObject("result");

                // Only 200 and 202 count as success. Any other status hides the loader and reports
                // a failed registration.
                if(status == 200 || status == 202){
                  // Replaced only in memory. It is saved only after the version check succeeds, so
                  // a failed check persists nothing new.
                  serverConfig = new ServerConfig(url, account, password);
                  checkServerVersion();
                }
                else {
                  displayLoader(false);
                  showToast(context, R.string.register_failure);
                }
              } catch (JSONException e) {
                e.printStackTrace();
                displayLoader(false);
                showToast(context, R.string.register_failure_no_internet);
              }
            }
          });
        } catch (Exception e) {
          // Views and toasts must be touched on the main thread
          handler.post(new Runnable() {
            @Override
            public void run() {
              displayLoader(false);
              showToast(context, R.string.register_failure_no_internet);
            }
          });
        }
      }
    });
    executorService.shutdown();

  }

  /** Check server version */
  private void checkServerVersion(){
    // Uses the credentials that connectToServer has just stored in serverConfig.
    final String url = serverConfig.getUrl();
    final String account = serverConfig.getUsername();
    final String password = serverConfig.getPassword();

    ExecutorService executorService = Executors.newSingleThreadExecutor();
    Handler handler = new Handler(Looper.getMainLooper());
    executorService.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // Request
          final JSONObject res = Common.request(url+"/esl/v1/appinfo/version", "GET", account, password);

          handler.post(new Runnable() {
            @Override
            public void run() {
              try {
                int status = res.getInt("status");
                JSONObject versionData = res.getJSONObject("result");

                if(status == 200 || status == 202){
                  // optString gives "" when "version" is absent. The parse below then throws, and
                  // the user sees the parse failure message.
                  String version = versionData.optString("version");
                  // Update server config version
                  serverConfig.setVersion(version);
                  try {
                    // Check the version is after 2022H2,
                    // ex: version 1.9.3 or bellow returns false, else(1.10.x ...) returns true
                    Boolean isAfter2022H2 = isVersionAfter2022H2(version);
                    // For example, "1.9.3" sets the flag to false and "1.10.2" sets it to true.
                    serverConfig.setRabbitMQConnect(isAfter2022H2);


                    // Update version message
                    tvMessage.setText(getResources().getText(R.string.version)+version);

                    // Save server config
                    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // Saves the config together with its new version and flag. This is the only
                    // place where a successful registration reaches preferences.
                    editor.putString(SERVER_CONFIG, new Gson().toJson(serverConfig));
                    editor.commit();

                    showToast(context, R.string.register_success);
                    displayLoader(false);
                  } catch (Exception e) {
                    displayLoader(false);
                    showToast(context, R.string.parse_version_failure);
                  }
                }
                else {
                  displayLoader(false);
                  showToast(context, R.string.get_version_failure);
                }
              } catch (JSONException e) {
                e.printStackTrace();
                displayLoader(false);
                showToast(context, R.string.get_version_failure);
              }
            }
          });
        } catch (Exception e) {
          e.printStackTrace();
          // Views and toasts must be touched on the main thread
          handler.post(new Runnable() {
            @Override
            public void run() {
              displayLoader(false);
              showToast(context, R.string.get_version_failure);
            }
          });
        }
      }
    });
    executorService.shutdown();

  }


  /** Check the version is after 2022H2,
   *   ex: version 1.9.3 or bellow returns false, else(1.10.x ...) returns true
   *    */
  private boolean isVersionAfter2022H2(String version) throws Exception{
    // Needs at least three dot-separated integer parts. "1.10" throws
    // ArrayIndexOutOfBoundsException and "1.x.0" throws NumberFormatException, and the caller
    // catches both.
    int major = Integer.parseInt(version.split("\\.")[0]);
    int minor = Integer.parseInt(version.split("\\.")[1]);
    int patch = Integer.parseInt(version.split("\\.")[2]);

    // Any major above 1 passes. Otherwise the minor decides: "2.0.0" is true, "1.9.3" is false (9
    // < 10) and "1.10.0" is true.
    if(major > 1)
      return true;
    else if(minor >= 10)
      return true;
    else
      return false;

  }


  /** Display loader view */
  private void displayLoader(boolean display){
    // INVISIBLE hides the loader but keeps its space in the layout, so the other views do not
    // move.
    if(display)
      pbLoader.setVisibility(View.VISIBLE);
    else
      pbLoader.setVisibility(View.INVISIBLE);
  }

}
