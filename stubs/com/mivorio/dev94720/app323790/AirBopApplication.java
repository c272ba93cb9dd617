// Stand-in for the push service's application base (AirBop): it registers with no push server.
package com.mivorio.dev94720.app323790;

import android.app.Application;

public class AirBopApplication extends Application {
}
