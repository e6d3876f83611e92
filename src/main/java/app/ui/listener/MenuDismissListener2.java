/*
 * Implements OnSortSelectedListener with an empty onProgress and ignores the MainActivity given to
 * its constructor.
 */
package app.ui.listener;

import cn.calvitec.pro.huawei.activity.MainActivity;

public class MenuDismissListener2 implements OnSortSelectedListener {

    public MenuDismissListener2(MainActivity a) {
    }

    @Override
    public void onProgress(int a) {
    }

}
