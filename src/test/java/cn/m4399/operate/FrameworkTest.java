/*
 * Checks that source code and resources agree, plus CommonDialog's basic behavior. The layout test
 * reads the source under src/main/java as text, collecting every literal view id and every type a
 * lookup casts it to. It then inflates each file in src/main/res/layout, walks its view tree, and
 * reports type mismatches, layouts that fail to inflate, and ids that no layout has. The paths are
 * relative, so the tests expect to run from the module directory.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ui.BaseDialog;
import cn.m4399.operate.util.ui.CommonDialog;

public class FrameworkTest extends SdkTestBase {
    // "(TextView) x.findViewById(ResUtils.getViewId("id"))" or "TextView v = findView(...("id"))"
    private static final Pattern TYPED_LOOKUP = Pattern.compile("(?:\\(\\s*([A-Z]\\w*)\\s*\\)\\s*|\\b([A-Z]\\w*)\\s+\\w+\\s*=\\s*)"
            + "(?:[\\w.]+\\.)?find\\w*\\(\\s*(?:ResUtils\\.)?getViewId\\(\"(\\w+)\"\\)\\s*\\)");
    // LoginLabels binds its labels only where a layout has them; nothing supplies their texts
    private static final List<String> OPTIONAL = Arrays.asList("m4399_ope_extra_login_left",
            "m4399_ope_extra_login_right", "m4399_ope_id_line");

    @Test
    public void commonDialogTakesItsWidthAndButtons() {
        List<Integer> clicks = new ArrayList<>();
        // The positive listener only records which; it never dismisses.
        CommonDialog dialog = new CommonDialog(activity, new BaseDialog.DialogBuilder().setTitle("Title")
                .setPositive("OK", (d, which) -> clicks.add(which)).setNegative("Cancel", null));
        dialog.show();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // The window width comes from the m4399_dialog_width_medium dimension.
        assertEquals(activity.getResources().getDimensionPixelSize(ResUtils.getDimenId("m4399_dialog_width_medium")),
                dialog.getWindow().getAttributes().width);
        assertEquals("Title", text(dialog.findViewById(ResUtils.getViewId("m4399_ope_id_dialog_title"))));
        // The positive listener decides whether the dialog closes; a button without one closes it
        dialog.findViewById(ResUtils.getViewId("m4399_ope_id_dialog_positive")).performClick();
        assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE), clicks);
        assertTrue(dialog.isShowing());
        dialog.findViewById(ResUtils.getViewId("m4399_ope_id_dialog_negative")).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Every layout inflates, its views have the types the code casts them to, no looked-up id is missing. */
    @Test
    public void everyLayoutInflatesWithTheViewsTheCodeFinds() throws Exception {
        // types maps an id to every class the code casts it to; missing starts with every
        // looked-up id and loses each one a layout holds.
        Map<String, Set<Class<?>>> types = new HashMap<>();
        Set<String> missing = new HashSet<>();
        for (Path file : list("src/main/java")) {
            String code = new String(Files.readAllBytes(file), "UTF-8");
            // Any literal getViewId counts, typed or not; ids built at run time are not seen.
            Matcher m = Pattern.compile("getViewId\\(\"(\\w+)\"\\)").matcher(code);
            while (m.find()) {
                missing.add(m.group(1));
            }
            m = TYPED_LOOKUP.matcher(code);
            while (m.find()) {
                String type = m.group(1) != null ? m.group(1) : m.group(2);
                // resolve throws when a name cannot be found, which fails the whole test outside
                // the try below.
                types.computeIfAbsent(m.group(3), k -> new HashSet<>()).add(resolve(type, code));
            }
        }
        List<String> faults = new ArrayList<>();
        for (Path file : list("src/main/res/layout")) {
            String layout = file.getFileName().toString().replace(".xml", "");
            try {
                // Inflated against a FrameLayout parent without attaching, so layout params
                // resolve as they would in use.
                check(layout, LayoutInflater.from(activity).inflate(ResUtils.getLayoutId(layout),
                        new FrameLayout(activity), false), types, missing, faults);
            } catch (Throwable e) {
                faults.add(layout + " does not inflate: " + e);
            }
        }
        // Optional ids are removed only after every layout has had its chance to claim them.
        missing.removeAll(OPTIONAL);
        for (String id : missing) {
            faults.add("no layout has " + id);
        }
        // Comparing with an empty string puts every fault in the failure message.
        assertEquals("", String.join("\n", faults));
    }

    private void check(String layout, View view, Map<String, Set<Class<?>>> types, Set<String> missing, List<String> faults) {
        // Views without an id are not checked, but their children are still walked.
        if (view.getId() != View.NO_ID) {
            String id = view.getResources().getResourceEntryName(view.getId());
            missing.remove(id);
            for (Class<?> type : types.getOrDefault(id, new HashSet<>())) {
                if (!type.isInstance(view)) {
                    faults.add(layout + ": " + id + " is a " + view.getClass().getName() + ", the code takes a " + type.getName());
                }
            }
        }
        // The instanceof check in the condition ends the loop at once for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            check(layout, ((ViewGroup) view).getChildAt(i), types, missing, faults);
        }
    }

    /** A simple class name as the source file sees it: imported, in its package or android's. */
    private static Class<?> resolve(String name, String code) {
        Matcher imported = Pattern.compile("import ([\\w.]+\\." + name + ");").matcher(code);
        Matcher pkg = Pattern.compile("package ([\\w.]+);").matcher(code);
        // Candidates in order: the imported name, the file's own package, then android.widget,
        // android.view and android.webkit. For example, TextView with no import tries TextView and
        // cn.m4399…TextView, then android.widget.TextView succeeds.
        for (String candidate : Arrays.asList(imported.find() ? imported.group(1) : name, (pkg.find() ? pkg.group(1) : "") + "." + name,
                "android.widget." + name, "android.view." + name, "android.webkit." + name)) {
            try {
                return Class.forName(candidate);
            } catch (ClassNotFoundException ignored) {
                // the next one
            }
        }
        throw new IllegalArgumentException("cannot resolve " + name);
    }

    private static List<Path> list(String dir) throws Exception {
        // try-with-resources closes the directory stream that walk opens.
        try (Stream<Path> files = Files.walk(Paths.get(dir))) {
            return files.filter(Files::isRegularFile).toList();
        }
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
