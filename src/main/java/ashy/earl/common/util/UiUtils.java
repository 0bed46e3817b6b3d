/*
 * Shows or hides the soft keyboard for an EditText through an InputMethodManager that is fetched
 * from the first EditText's context and then kept in a static field.
 */
package ashy.earl.common.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * @description UI 工具类
 */
public class UiUtils {

  private static InputMethodManager sInputMethodManager;

  /**
   * 显示输入法
   */
  public static void showInputMethod(EditText editText) {
    if (sInputMethodManager == null) {
      sInputMethodManager = (InputMethodManager) editText.getContext()
          .getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    // Focused first because the input method serves the focused view; SHOW_FORCED keeps the
    // keyboard up until it is explicitly hidden.
    editText.requestFocus();
    sInputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
  }

  /**
   * 隐藏输入法
   */
  public static void hideInputMethod(EditText editText) {
    if (sInputMethodManager == null) {
      sInputMethodManager = (InputMethodManager) editText.getContext()
          .getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    // Hides by the EditText's window token rather than by the view, with no flags.
    sInputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
  }

}
