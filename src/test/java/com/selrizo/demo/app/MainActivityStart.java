/*
 * Takes MainActivity through its full start-up under Robolectric, then prints the view tree under
 * fl_fragment_container. Each view gets one line with its class, its id name and any text, and
 * nested views are indented two spaces deeper.
 */
package com.selrizo.demo.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrizo.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric, its host here, and prints the views that
 * its screen shows, with their ids and texts. Run only when asked: mvn -B test -Dtest=MainActivityStart
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStart {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity.findViewById(R.id.fl_fragment_container), "");
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // An entry name is looked up only for views that have an id, since NO_ID has no resource
        // entry to name.
        if (view.getId() != View.NO_ID) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        // Walks depth first, printing children in index order beneath their parent.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
