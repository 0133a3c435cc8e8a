/*
 * Shows a full-screen slider of five remote pictures, each captioned with its map key, and closes
 * when the floating button is tapped. setTransparent is called before the layout is set. It makes
 * the system bars transparent or translucent, depending on the API level.
 */
package chpt.ru.franchise;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;

import java.util.HashMap;

public class HotNewsActivity extends AppCompatActivity {

    private SliderLayout imageSlider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparent(this);
        setContentView(R.layout.activity_hotnews);

        imageSlider = (SliderLayout)findViewById(R.id.slider);
        // Keys act as both the slide captions and the lookup keys for the image addresses.
        HashMap<String,String> url_maps = new HashMap<String, String>();
        url_maps.put("Новинка1", "https://media.example/img_01.jpg");
        url_maps.put("Новинка2", "https://media.example/img_02.jpg");
        url_maps.put("Новинка3", "https://media.example/img_03.jpg");
        url_maps.put("Новинка4", "https://media.example/img_04.jpg");
        url_maps.put("Новинка5", "https://media.example/img_05.jpg");

        // HashMap iteration order is unspecified, so the slide order need not follow the numbering
        // in the keys.
        for(String name : url_maps.keySet()){
            DefaultSliderView textSliderView = new DefaultSliderView(this);
            // configure a slide
            textSliderView
                    .description(name)
                    .image(url_maps.get(name))
                    .setScaleType(BaseSliderView.ScaleType.Fit);

            //add your extra information
            textSliderView.bundle(new Bundle());
            // Each slide carries its caption under "extra" in its bundle; nothing in this activity
            // reads it back.
            textSliderView.getBundle()
                    .putString("extra",name);

            imageSlider.addSlider(textSliderView);
        }

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Does nothing below KitKat. On KitKat it only makes the status bar translucent.
     */
    public static void setTransparent(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The translucent-status flag is cleared because setStatusBarColor only takes effect
            // with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and translucent status off.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            activity.getWindow().
                    addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
