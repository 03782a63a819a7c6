// Stands in for the vendor's preference library (journeyui.support.v7.preference): builds
// a PreferenceScreen from a preference XML resource.
package journeyui.support.v7.preference;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayDeque;
import java.util.Deque;

public final class PreferenceInflater {
    private static final String V7 = "journeyui.support.v7.preference.";
    private static final String V14 = "journeyui.support.v14.preference.";

    private PreferenceInflater() {
    }

    /**
     * Short tag names are this library's classes, dotted ones full class names; each is built
     * with (Context, AttributeSet). An <intent> sets the intent of the preference around it.
     */
    public static PreferenceScreen inflate(Context context, int xmlResId) {
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        AttributeSet attrs = Xml.asAttributeSet(parser);
        Deque<Preference> open = new ArrayDeque<>();
        PreferenceScreen root = null;
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("intent".equals(tag)) {
                        // Reads action, target and <extra> children up to </intent>.
                        open.peek().mIntent = Intent.parseIntent(context.getResources(), parser, attrs);
                        continue;
                    }
                    String name = tag.indexOf('.') >= 0 ? tag
                            : ("SwitchPreference".equals(tag) ? V14 : V7) + tag;
                    Preference preference = (Preference) context.getClassLoader().loadClass(name)
                            .getConstructor(Context.class, AttributeSet.class)
                            .newInstance(context, attrs);
                    if (open.isEmpty()) {
                        root = (PreferenceScreen) preference;
                    } else {
                        ((PreferenceGroup) open.peek()).addPreference(preference);
                    }
                    open.push(preference);
                } else if (type == XmlPullParser.END_TAG) {
                    open.pop();
                }
            }
        } catch (Exception e) {
            throw new InflateException(parser.getPositionDescription(), e);
        } finally {
            parser.close();
        }
        return root;
    }
}
