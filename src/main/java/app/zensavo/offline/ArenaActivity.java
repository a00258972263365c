/*
 * The launcher activity: checks the update channel once it is created and closes the updater when
 * it is destroyed.
 */
package app.zensavo.offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class ArenaActivity extends Activity {
  ArenaUpdates updates;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    updates = new ArenaUpdates(this);
    updates.check();
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    if (request == ArenaUpdates.PERMISSION_REQUEST) updates.permissionResult();
  }

  @Override protected void onDestroy() {
    updates.close();
    super.onDestroy();
  }
}
