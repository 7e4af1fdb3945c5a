/*
 * Classifies a view for event recording by producing a content string and a type label.
 * getViewContentAndType tests the view against a fixed instanceof chain, ordered from most to
 * least specific. Classes from AppCompat and Material, such as tab views, navigation items, Switch
 * and CardView, are matched by name through ReflectUtil, so these libraries need not be linked.
 * Container content comes from traverseView, which recurses through visible children and puts a
 * "-" after each piece of text; callers then trim that last "-". Exceptions in
 * getViewContentAndType are caught and logged, and the pair it has built so far is returned.
 */
package com.reyun.solar.engine.utils.store;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Objects;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 对View做一些辅助处理
 */
public final class ViewUtil {
    /**
     * Passed with the log event recorded when getViewContentAndType catches an exception.
     */
    private static final String TAG = "SELog.ViewUtil";

    /**
     * Class names here are resolved at runtime through ReflectUtil, so this class loads whether or
     * not the named libraries are present.
     */
    private static final String supportCardViewClassName = "androidx.cardview.widget.CardView";
    private static final String androidxCardViewClassName = "androidx.cardview.widget.CardView";

    private static final String supportNavigationViewClassName = "com.google.android.material.navigation.NavigationView";
    private static final String googleNavigationViewClassName = "com.google.android.material.navigation.NavigationView";
    private static final String appCompatTextViewClassName = "androidx.appcompat.widget.AppCompatTextView";

    /**
     * Read by reflection from AppCompatTextView; getViewContentAndType treats a null result as "no
     * precomputed text".
     */
    private static final String appCompatTextViewFieldName = "mPrecomputedTextFuture";

    private static final String menuItemImplClassName = "androidx.appcompat.view.menu.MenuItemImpl";
    /**
     * Field read from the MenuItemImpl behind a bottom-navigation item to get its title.
     */
    private static final String menuItemImplFieldName = "mTitle";

    /**
     * 参数 view 是否是 BottomNavigationItemView 或者 NavigationMenuItemView 对象
     * @param object object
     * @return true or false
     */
    private static boolean instanceOfBottomNavigationItemView(Object object) {
        // Both names are handed to ReflectUtil.isInstance, and the result is whatever it reports
        // for this list.
        String[] classNames = {"com.google.android.material.bottomnavigation.BottomNavigationItemView",
                "com.google.android.material.internal.NavigationMenuItemView"
        };

        return ReflectUtil.isInstance(object, classNames);
    }

    /**
     * Used to label a view NavigationView; it is reached only after the tab and bottom-navigation
     * checks fail.
     */
    private static boolean instanceOfNavigationView(Object object) {
        String[] classNames = {supportNavigationViewClassName,
                googleNavigationViewClassName
        };

        return ReflectUtil.isInstance(object, classNames);
    }

    /**
     * 获取 View 的 Id，一般是 id 名字，而不是 id 值。比如
     * "mine_change_head" 这种
     * @param view View
     * @return String
     */
    public static String getViewId(View view) {
        // An id with no resource entry, including View.NO_ID, gives null, so the caller still
        // collects the content and type.
        try {
            // For an id declared as @+id/mine_change_head this returns "mine_change_head", with no
            // package or type prefix.
            return view.getContext().getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * 获取 view 对象的相关信息
     * @param view    当前的 View view
     * @return       Pair对象，第一个值是 content，第二个值是 view 的 type
     */
    public static Pair<String, String> getViewContentAndType(View view) {
        // Both start empty, so a view that matches no branch gives the pair ("", "").
        String type = "";
        String content = "";

        try {
            // Order matters: CheckBox, RadioButton and ToggleButton are CompoundButtons,
            // CompoundButton extends Button, and Button, CheckedTextView and EditText extend
            // TextView, so each subclass must be tested before its parent.
            if (view instanceof CheckBox) {
                type = "CheckBox";
                content = ((CheckBox) view).getText().toString();

            } else if (view instanceof RadioButton) {
                type = "RadioButton";
                content = ((RadioButton) view).getText().toString();

            } else if (view instanceof ToggleButton) {
                type = "ToggleButton";
                // ToggleButton content is textOn or textOff, depending on the checked state,
                // rather than getText.
                content = getCompoundButtonText(view);

            } else if (view instanceof CompoundButton) {
                // Any other CompoundButton gets "Switch", "SwitchCompat" or "" from the reflective
                // lookup.
                type = getViewTypeByReflect(view);
                content = getCompoundButtonText(view);

            } else if (view instanceof Button) {
                type = "Button";
                content = ((Button) view).getText().toString();

            } else if (view instanceof CheckedTextView) {
                type = "CheckedTextView";
                content = ((CheckedTextView) view).getText().toString();

            }else if (view instanceof EditText) {
                type = "EditText";
                content = ((EditText) view).getText().toString();

            }else if(view instanceof TextView) {
                type = "TextView";
                TextView textView = (TextView) view;
                // noPrecomputedText is true when ReflectUtil.findField yields null for
                // mPrecomputedTextFuture on this view.
                boolean noPrecomputedText = Objects.isNull(ReflectUtil.findField(
                        new String[]{appCompatTextViewClassName},
                        textView,  appCompatTextViewFieldName)
                );

                // TextView content comes only from the content description; the visible text is
                // not read in this branch.
                if(noPrecomputedText && Objects.isNotNull(textView.getContentDescription())){
                    content = textView.getContentDescription().toString();
                }

                // When content is still empty, the description is used if one is set, whichever
                // way the precomputed-text check went.
                if (Objects.isEmpty(content) && Objects.isNotNull(textView.getContentDescription())){
                    content = textView.getContentDescription().toString();
                }
            }else if(view instanceof ImageView){
                type = "ImageView";
                ImageView imageView = (ImageView)view;
                if(!Objects.isNull(imageView.getContentDescription())){
                    content = imageView.getContentDescription().toString();
                }
            }else if(view instanceof RatingBar){
                type = "RatingBar";
                // The float rating is printed as is, for example 3.5f gives "3.5".
                content = String.valueOf(((RatingBar) view).getRating());
            }else if(view instanceof SeekBar){
                type = "SeekBar";
                // Progress is an int, so a bar at 42 gives "42".
                content = String.valueOf(((SeekBar)(view)).getProgress());
            }else if (view instanceof Spinner) {
                type = "Spinner";
                // Spinner is a ViewGroup and is tested before the generic ViewGroup branch; the
                // trailing "-" is dropped, so "a-b-" becomes "a-b".
                content = ViewUtil.traverseView(new StringBuilder(), (ViewGroup) view);
                if (!Objects.isEmpty(content)) {
                     content = content.substring(0, content.length() - 1);
                }
            }
            else{
                // Non-null only when the view is a TabLayout TabView whose tab field could be
                // read.
                Object tabObj = getTabOfTabView(view);
                if(Objects.isNotNull(tabObj)){
                    type = "TabLayout";
                    content = getTabLayoutContent(tabObj);
                }
                else if(instanceOfBottomNavigationItemView(view)){
                    // getItemData gives the MenuItemImpl whose mTitle is read below; if it is
                    // null, content stays "".
                    Object itemDataObj = getItemData(view);
                    if (itemDataObj != null) {
                        try {
                            // If MenuItemImpl cannot be resolved, content is empty.
                            Class<?> current = ReflectUtil.getCurrentClass(new String[]{menuItemImplClassName});
                            if (current == null) {
                                content = "";
                            } else {
                                // The cast needs a String; any other CharSequence type in mTitle
                                // throws ClassCastException, and the catch turns that into "".
                                String title = (String) ReflectUtil.findField(
                                        current, itemDataObj, menuItemImplFieldName
                                );

                                if (TextUtils.isEmpty(title)) {
                                    content = "";
                                } else {
                                    content = title;
                                }
                            }
                        } catch (Exception exception) {
                            content = "";
                        }
                    }
                    // Bottom-navigation items get an empty type even when a title was found.
                    type = "";
                } else if (instanceOfNavigationView(view)) {
                    // Content stays empty here; only the content-description fallback below can
                    // fill it.
                    type = "NavigationView";
                    content = "";
                }
                else if(view instanceof ViewGroup){
                    // Gives "CardView", "NavigationView" or "" for other groups.
                    type = getViewGroupTypeByReflect(view);
                    // 优先取 contentDescription 的值，没有时再遍历子 View
                    if (Objects.isNotNull(view.getContentDescription())) {
                        content = view.getContentDescription().toString();
                    }
                    if (TextUtils.isEmpty(content)) {
                        content = ViewUtil.traverseView(new StringBuilder(), (ViewGroup) view);
                        // 删除最后一个 "-" 符号，因为在 traverseView 中，每个元素后边拼接了 "-"
                        if (!TextUtils.isEmpty(content)) {
                            content = content.substring(0, content.length() - 1);
                        }
                    }
                }
                else{
                    type = "";
                    content = "";
                }
            }

            // 如果其他的都没有获取到，则取 contentDescription 的值
            if (TextUtils.isEmpty(content) && Objects.isNotNull(view.getContentDescription())){
                content = view.getContentDescription().toString();
            }
            // getTabLayoutContent and getCompoundButtonText can give null, and this keeps the
            // returned content non-null.
            if (content == null) {
                content = "";
            }

        }catch (Exception e){
            // 记录日志信息
            RecordEventUtil.composeRecordLogEvent(
                    5,
                    e.toString(),
                    null, TAG,
                    "getViewContentAndType()",
                    0);
        }

        // After a caught exception, the pair holds whatever type and content were set before the
        // failure, possibly the initial empty strings.
        return new Pair<>(content, type);
    }

    /**
     * 获取 CompoundButton 子类的 text 内容，根据选中状态取 textOn 或 textOff
     *
     * @param view   View
     * @return String
     */
    public static String getCompoundButtonText(View view){
        // getMethod finds only public methods; a missing method, a failed invoke or a non-String
        // result, such as a SpannableString, gives "".
        try {
            Method getTextMethod;
            // The cast needs a CompoundButton; any other view throws ClassCastException and gives
            // "".
            if (((CompoundButton)view).isChecked()) {
                getTextMethod = view.getClass().getMethod("getTextOn");
            } else {
                getTextMethod = view.getClass().getMethod("getTextOff");
            }
            // A null textOn or textOff passes the cast and is returned as null.
            return (String)getTextMethod.invoke(view);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 判断 view 是否是 Switch 或  SwitchCompat 的 View 对象
     * @return "Switch"、"SwitchCompat"，都不是时返回空字符串
     */
    public static String getViewTypeByReflect(View view) {
        // Each class lookup is skipped when it yields null; Switch is tested first, so a view
        // matching it is labelled "Switch".
        Class<?> switchClass = ReflectUtil.getClassByName("android.widget.Switch");
        if (switchClass != null) {
            if (switchClass.isInstance(view)) {
                return "Switch";
            }
        }

        Class<?> appCompatSwitchClass = ReflectUtil.getClassByName("androidx.appcompat.widget.SwitchCompat");
        if (appCompatSwitchClass != null) {
            if (appCompatSwitchClass.isInstance(view)) {
                return "SwitchCompat";
            }
        }

        Class<?> supportSwitchClass = ReflectUtil.getClassByName("androidx.appcompat.widget.SwitchCompat");
        if (supportSwitchClass != null) {
            if (supportSwitchClass.isInstance(view)) {
                return "SwitchCompat";
            }
        }

        return "";
    }

    /**
     * 遍历 ViewGroup 中所有可见的子 View，拼接其文字，每段文字后以 "-" 分隔
     * 注意：View.VISIBLE == view.getVisibility()
     *
     * @param stringBuilder   String Builder
     * @param viewGroup ViewGroup
     * @return ViewGroup 遍历后的结果
     */
    public static String traverseView(StringBuilder stringBuilder, ViewGroup viewGroup) {
        try{
            // A null builder is replaced so the method can still collect text and return a string.
            if(stringBuilder == null){
                stringBuilder = new StringBuilder();
            }

            if (viewGroup != null) {
                // Children are visited in index order, depth first, so the text keeps the layout
                // order of the tree.
                int nodeNumber = viewGroup.getChildCount();
                for (int index = 0; index < nodeNumber; index++) {
                    //(1). 遍历 View 的所有元素
                    View currentView = viewGroup.getChildAt(index);

                    //(2). 遇到 invisible 状态的组件，就直接结束本次循环。只记录可见的元素
                    if (currentView == null || currentView.getVisibility() != View.VISIBLE) {
                        continue;
                    }

                    //(3). 遇到复合容器，进行递归调用。否则提取文本内容
                    if (currentView instanceof ViewGroup) {
                        // The recursive call appends to the same builder, and its return value is
                        // not needed.
                        traverseView(stringBuilder, (ViewGroup) currentView);
                    } else {
                        String viewText = getViewText(currentView);
                        //提取到文字后进行拼接
                        if (TextUtils.isEmpty(viewText) == false) {
                            // Each non-empty piece is followed by "-", so callers remove one
                            // trailing character to get, for example, "a-b".
                            stringBuilder.append(viewText);
                            stringBuilder.append("-"); //多个文字之间以-进行分隔
                        }
                    }
                }
            }

        }catch (Throwable t){
            // Any Throwable, including errors from deep recursion, is logged, and the text
            // gathered so far is still returned.
            Global.getInstance().getLogger().logError(t);
        }

        return stringBuilder == null ? "" : stringBuilder.toString();
    }

    /**
     * Returns the TabLayout.Tab held by a TabView, or null for any other view or on failure.
     */
    private static Object getTabOfTabView(View view) {
        try {
            String [] classNameArr = {"com.google.android.material.tabs.TabLayout$TabView",
                    "com.google.android.material.tabs.TabLayout$TabView"
            };
            Class<?> current = ReflectUtil.getCurrentClass(classNameArr);
            // isAssignableFrom also accepts subclasses of TabView. Null means the view is not a
            // tab view or the field was not found.
            if (current != null && current.isAssignableFrom(view.getClass())) {
                // Both candidate field names, mTab and tab, are passed to findField.
                return ReflectUtil.findField(
                        current, view, "mTab", "tab"
                );
            }
        } catch (Exception exception) {
            Global.getInstance().getLogger().logError(exception);
        }
        return null;
    }

    /**
     * Returns the tab's text, or null when nothing could be read or an exception occurred.
     */
    private static String getTabLayoutContent(Object tabObj) {
        String currentText = null;
        try {
            String [] classNameArr = {"com.google.android.material.tabs.TabLayout$Tab",
                    "com.google.android.material.tabs.TabLayout$Tab"
            };
            Class<?> current = ReflectUtil.getCurrentClass(classNameArr);
            if (current != null) {
                // getText is called on the tab object through ReflectUtil.callMethod, and non-null
                // results are stringified.
                Object textObj = ReflectUtil.callMethod(
                        tabObj, "getText"
                );
                if (textObj != null) {
                    currentText = textObj.toString();
                }
                View customView = (View) ReflectUtil.findField(current, tabObj, "mCustomView", "customView");
                // A custom view replaces the getText result, even when its traversal yields an
                // empty string.
                if (customView != null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    if (customView instanceof ViewGroup) {
                        currentText = ViewUtil.traverseView(stringBuilder, (ViewGroup) customView);
                        if (!TextUtils.isEmpty(currentText)) {
                            // Removes the trailing "-" added by traverseView.
                            currentText = currentText.substring(0, currentText.length() - 1);
                        }
                    } else {
                        currentText = ViewUtil.getViewText(customView);
                    }

                }
            }
        } catch (Exception exception) {
            // pass
        }
        return currentText;
    }

    /**
     * 提取View的文字，目前总是返回空字符串
     * @param currentView View
     * @return String
     */
    private static String getViewText(View currentView) {
        String result = "";

        if (!Objects.isNull(currentView) && currentView instanceof EditText) {
        }
        return result;
    }

    /**
     * Calls the view's public no-argument getItemData; a missing, inaccessible or throwing method
     * gives null, and other exceptions propagate to the caller's catch.
     */
    private static Object getItemData(View currentView){
        try {
            Method getItemDataMethod = currentView.getClass().getMethod("getItemData");
            return getItemDataMethod.invoke(currentView);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * CardView is checked before NavigationView; any other ViewGroup, such as a LinearLayout,
     * gives "".
     */
    private static String getViewGroupTypeByReflect(View view) {
        Class<?> androidxCardViewClass = ReflectUtil.getClassByName(androidxCardViewClassName);
        if (androidxCardViewClass != null) {
            if (androidxCardViewClass.isInstance(view)) {
                return "CardView";
            }
        }

        Class<?> supportCardViewClass = ReflectUtil.getClassByName(supportCardViewClassName);
        if (supportCardViewClass != null) {
            if (supportCardViewClass.isInstance(view)) {
                return "CardView";
            }
        }

        Class<?> googleNavigationViewClass = ReflectUtil.getClassByName(googleNavigationViewClassName);
        if (googleNavigationViewClass != null) {
            if (googleNavigationViewClass.isInstance(view)) {
                return "NavigationView";
            }
        }

        Class<?> supportNavigationViewClass = ReflectUtil.getClassByName(supportNavigationViewClassName);
        if (supportNavigationViewClass != null) {
            if (supportNavigationViewClass.isInstance(view)) {
                return "NavigationView";
            }
        }

        return "";
    }

}
