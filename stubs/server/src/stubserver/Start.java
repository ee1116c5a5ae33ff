/*
 * The start command (written for this project): runs the app under Robolectric, its host, against
 * the local server. It launches the launcher activity (the shop search), prints the texts on screen
 * and writes a screenshot, picks a shop (system property talsatra.company, a part of its name; the
 * first shop by default) as a user would tap it, and does the same for ActivityMain's home screen.
 * Run it with: mvn -B test -Dtest=Start  (screenshots go to target/start/).
 */
package stubserver;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.view.activity.ActivityMain;
import com.talsatra.app.talsatra.view.activity.ActivitySearchCompany;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("server: " + Host.serverUrl());
        ActivitySearchCompany search = Host.launch(ActivitySearchCompany.class).get();
        RecyclerView list = search.findViewById(R.id.activity_search_company_recycle);
        Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000);
        Host.idle(500);
        show("ActivitySearchCompany", search, "search");

        ActivityController<ActivityMain> main = Host.pickShop(search, System.getProperty("talsatra.company", ""), null, null);
        Host.idle(3000);
        show("ActivityMain", main.get(), "main");
    }

    private static void show(String title, android.app.Activity activity, String name) throws Exception {
        System.out.println("== " + title + " ==");
        for (String text : Host.texts(activity.getWindow().getDecorView())) System.out.println("  " + text);
        File shot = Host.screenshot(activity, new File("target/start/" + name + ".png"));
        System.out.println("screenshot: " + shot.getAbsolutePath());
    }
}
