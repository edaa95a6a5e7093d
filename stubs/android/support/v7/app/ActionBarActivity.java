/*
 * Stand-in: no served appcompat-v7 holds ActionBarActivity any more. It is the old name of
 * AppCompatActivity and adds nothing to it.
 */
package android.support.v7.app;

public class ActionBarActivity extends AppCompatActivity {
}
