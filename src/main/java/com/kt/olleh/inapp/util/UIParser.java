/*
 * Builds a view tree at run time from a layout XML read off the class path. Start walks the tags
 * with a pull parser and creates each view by reflection, nesting it under the innermost open tag.
 * It records each android:id name so getID can later return the generated id.
 */
package com.kt.olleh.inapp.util;

import android.content.Context;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Builds the views of a layout XML that the SDK ships as a class-path resource.
 */
public class UIParser {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.view."};

	private Context mContext = null;
	private HashMap<String, Integer> mIds = new HashMap<String, Integer>();

	public UIParser(Context context) {
		this.mContext = context;
	}

	public View Start(String path) {
		View root = null;
		Deque<View> open = new ArrayDeque<View>();
		try (InputStream in = UIParser.class.getResourceAsStream(path)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, "UTF-8");
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					View view = createView(parser);
					if (root == null) root = view;
					else ((ViewGroup) open.peek()).addView(view);
					open.push(view);
				} else if (event == XmlPullParser.END_TAG) {
					open.pop();
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("UIParser cannot build " + path, e);
		}
		return root;
	}

	public int getID(String name) {
		Integer id = mIds.get(name);
		// Unknown names, and any name asked before Start, give View.NO_ID.
		return id == null ? View.NO_ID : id;
	}

	private View createView(XmlPullParser parser) throws Exception {
		View view = (View) viewClass(parser.getName()).getConstructor(Context.class).newInstance(mContext);
		String id = parser.getAttributeValue(ANDROID_NS, "id");
		if (id != null) {
			int viewId = View.generateViewId();
			// Keeps the part after the slash, so "@+id/pay" is stored as "pay"; a repeated name
			// keeps the last view's id.
			mIds.put(id.substring(id.indexOf('/') + 1), viewId);
			view.setId(viewId);
		}
		view.setLayoutParams(new ViewGroup.LayoutParams(size(parser.getAttributeValue(ANDROID_NS, "layout_width")),
				size(parser.getAttributeValue(ANDROID_NS, "layout_height"))));
		return view;
	}

	private static Class<?> viewClass(String name) throws ClassNotFoundException {
		// A dotted name is a full class name; a bare one such as "WebView" tries the prefixes in
		// order and resolves to android.webkit.WebView.
		if (name.indexOf('.') >= 0) return Class.forName(name);
		for (String prefix : PREFIXES) {
			try {
				return Class.forName(prefix + name);
			} catch (ClassNotFoundException e) {
			}
		}
		throw new ClassNotFoundException(name);
	}

	private static int size(String value) {
		// Only "wrap_content" wraps; "match_parent", a dimension such as "48dp" or a missing
		// attribute all give MATCH_PARENT.
		return "wrap_content".equals(value) ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
	}
}
