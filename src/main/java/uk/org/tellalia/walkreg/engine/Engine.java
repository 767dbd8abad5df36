/*
 * Builds the app's controllers once, in a fixed order, and exposes them through a static instance.
 * init assigns instance before anything else, so constructors run afterwards can reach
 * Engine.getInstance(). Each controller field is filled in turn, so a constructor that reads a
 * field not yet assigned sees null. Prefs is initialised before any controller, and one
 * SessionDataManager, set up once, is shared by the auth and data controllers.
 */
package uk.org.tellalia.walkreg.engine;

import android.content.Context;

import uk.org.tellalia.walkreg.engine.analytics.FirebaseTracker;
import uk.org.tellalia.walkreg.engine.comms.retrofit.ServiceManager;
import uk.org.tellalia.walkreg.engine.controllers.AnalyticsController;
import uk.org.tellalia.walkreg.engine.controllers.AuthController;
import uk.org.tellalia.walkreg.engine.controllers.RemoteDataController;
import uk.org.tellalia.walkreg.engine.controllers.TellaliaDataController;
import uk.org.tellalia.walkreg.engine.utils.Prefs;

/**
 * Holds the app's controllers. Created once by the Application, on the main thread.
 */
public class Engine {
    /**
     * Replaced on each init call, and null until the first.
     */
    public static Engine instance;

    public TellaliaDataController tellaliaDataController;
    public AnalyticsController analyticsController;
    public RemoteDataController remoteDataController;
    public AuthController authController;

    public static Engine getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new Engine();
        Prefs.INSTANCE.initializeSharedPreferences(context);
        // Created before ServiceManager, so the settings it holds already exist when
        // ServiceManager reads them through Engine.getInstance().
        instance.remoteDataController = new RemoteDataController(context, true);
        SessionDataManager sessionDataManager = new SessionDataManager(context);
        // setup runs before the session manager is handed to either controller.
        sessionDataManager.setup();
        instance.authController = new AuthController(sessionDataManager);
        // ServiceManager reads the settings through Engine.getInstance().
        ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.setup();
        instance.tellaliaDataController = new TellaliaDataController(context, sessionDataManager, serviceManager);
        instance.analyticsController = new AnalyticsController();
        instance.analyticsController.addObserver(new FirebaseTracker(context));
    }

    public TellaliaDataController getTellaliaDataController() {
        return tellaliaDataController;
    }

    public AnalyticsController getAnalyticsController() {
        return analyticsController;
    }

    public RemoteDataController getRemoteDataController() {
        return remoteDataController;
    }

    public AuthController getAuthController() {
        return authController;
    }
}
