/*
 * Stand-in for the support library's AppCompatActivity (appcompat-v7 is not served here): the served uCrop
 * 2.2.0 extends it, so its constants and class can be named. Nothing here is drawn or run.
 */
package android.support.v7.app;

public class AppCompatActivity extends android.support.v4.app.FragmentActivity {
}
