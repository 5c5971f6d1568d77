package com.elvalio.itelmobiledialer;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Lets the platform's own TabHost run under Robolectric, so a TabActivity shows its tabs as on a
 * phone: the default shadow keeps tab specs in a list and adds no indicator views, and the
 * platform's LocalActivityManager cannot launch the tab activities inside Robolectric. Named in
 * robolectric.properties with its nested classes, so the start and every test use it.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The platform's own TabSpec. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** The platform's own ActivityGroup, whose current activity is its LocalActivityManager's. */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    /**
     * Runs each tab's activity through Robolectric's activity controller, with the tab host's
     * activity as its parent, and passes the parent's lifecycle on to the current one.
     */
    @Implements(LocalActivityManager.class)
    public static class RealLocalActivityManager {
        @RealObject
        private LocalActivityManager manager;
        private final Map<String, ActivityController<? extends Activity>> activities = new LinkedHashMap<>();
        private ActivityController<? extends Activity> current;

        @Implementation
        @SuppressWarnings("unchecked")
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            ActivityController<? extends Activity> controller = activities.get(id);
            if (controller == null) {
                controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
                shadowOf(controller.get()).setParent((Activity) ReflectionHelpers.getField(manager, "mParent"));
                activities.put(id, controller.create().start().postCreate(null));
            }
            if (current != controller) {
                if (current != null) current.pause();
                current = controller.resume();
            }
            return controller.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : current.get();
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> controller = activities.get(id);
            return controller == null ? null : controller.get();
        }

        @Implementation
        protected void dispatchResume() {
            if (current != null) current.resume();
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            if (current != null) current.pause();
        }

        @Implementation
        protected void dispatchStop() {
            if (current != null) current.stop();
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (ActivityController<? extends Activity> controller : activities.values()) controller.destroy();
            activities.clear();
            current = null;
        }
    }
}
