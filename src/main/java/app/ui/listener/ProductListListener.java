/*
 * Success callback for a product list query: it casts the result to ProductInfoResult, logs each
 * product's id, name, price and description, and writes the price of the product whose id is
 * limit_size into the buy button's label.
 */
package app.ui.listener;

import android.util.Log;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.MainActivity;

import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoResult;

import java.util.List;

public class ProductListListener implements d.c.f.a.d_2 {
    public final MainActivity activity;

    public ProductListListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {
        ProductInfoResult productList = (ProductInfoResult) result;
        List<ProductInfo> productInfos = productList.getProductInfoList();
        String priceText;
        // The loop runs over all products; if several share that id, the price of the last one
        // ends up on the button.
        for (int i = 0; i < productInfos.size(); i++) {
            Log.v("MainActivity", common.util.AppUtils.newBuilder(" id ").append(productInfos.get(i).getProductId()).append(",name ").append(productInfos.get(i).getProductName())
                    .append(",price ").append(productInfos.get(i).getPrice()).append(",desc ").append(productInfos.get(i).getProductDesc()).toString());
            // Calling equals on the literal keeps a null product id from throwing.
            if ("limit_size".equals(productInfos.get(i).getProductId())) {
                priceText = productInfos.get(i).getPrice();
                // The label is the buy text followed by the price in parentheses, for example "Buy
                // (6.00)".
                activity.buyRenewButton.setText(activity.getString(R.string.main_activity_buy_btn_text) + " (" + priceText + ")");
            }
        }
    }
}
