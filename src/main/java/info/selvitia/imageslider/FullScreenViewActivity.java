package info.selvitia.imageslider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import info.selvitia.R;
import info.selvitia.android.AppPaths;

/**
 * Shows one image full screen: "position" is a file name in AppPaths.imageDir (a chat image),
 * or "null"/absent, then "image" is an absolute path (an avatar). A tap closes it.
 */
public class FullScreenViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);
        ImageView imageView = (ImageView) findViewById(R.id.fullscreen_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String position = getIntent().getStringExtra("position");
        String path = position == null || position.equals("null")
                ? getIntent().getStringExtra("image") : AppPaths.imageDir + position;
        Bitmap bitmap = path == null ? null : decode(path);
        if (bitmap == null) {
            Toast.makeText(this, R.string.image_missing, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        imageView.setImageBitmap(bitmap);
    }

    /** decodes the file scaled down by a power of two to about the screen size */
    private Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = Math.max(1, metrics.widthPixels);
        int height = Math.max(1, metrics.heightPixels);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width || options.outHeight / (sample * 2) >= height)
            sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
