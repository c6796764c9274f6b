// Runs the example host app under Robolectric (README, "Example host"): reads
// example/input.properties (each key overridden by -Dkey=value), starts HostActivity with it,
// answers the challenge screen the SDK opens and prints the screen that follows, if any.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
  @Test
  public void run() throws Exception {
    Properties input = new Properties();
    try (Reader in = new FileReader("example/input.properties")) {
      input.load(in);
    }
    Intent start = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class);
    for (String key : input.stringPropertyNames()) {
      start.putExtra(key, System.getProperty(key, input.getProperty(key)));
    }
    HostActivity host = Robolectric.buildActivity(HostActivity.class, start).setup().get();

    Activity screen = open(shadowOf(host).getNextStartedActivity());
    System.out.println("challenge screen:" + HostActivity.texts(screen));
    String answer = start.getStringExtra("answer");
    System.out.println("answer: " + answer);
    HostActivity.answer(screen, answer);
    Intent next = null;
    for (int i = 0; i < 1000 && host.result == null && next == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
      next = shadowOf(screen).getNextStartedActivity();
    }
    if (next != null) {
      System.out.println("next challenge screen:" + HostActivity.texts(open(next)));
    }
    host.report();
  }

  static Activity open(Intent intent) throws Exception {
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(type, intent).setup().get();
  }
}
