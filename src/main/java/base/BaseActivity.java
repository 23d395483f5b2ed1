package base;

import androidx.appcompat.app.AppCompatActivity;

/** Common base of the app's screens. */
public class BaseActivity extends AppCompatActivity {
}
