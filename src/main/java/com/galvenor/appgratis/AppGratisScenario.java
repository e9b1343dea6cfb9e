/*
 * Loads the app's event scenario from a JSON resource and keeps it current. Construction registers
 * three condition objects with ConditionExecutor under the names M, O and S. It then loads the
 * scenario named by the scenario.type parameter and registers a local receiver that reloads the
 * scenario when a new package arrives or the splash is dismissed. Each load pauses the running
 * scenario first and replaces its definition only when a file could be read, falling back once to
 * the default file. ensureMinimalActions feeds a fixed set of three actions through
 * updateFromJSON.
 */
package com.galvenor.appgratis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.events.ConditionExecutor;
import com.galvenor.appgratis.core.ressources.FileDepth;
import com.galvenor.appgratis.core.ressources.PackageManager;
import com.galvenor.appgratis.core.ressources.PackageType;
import com.galvenor.appgratis.core.ressources.Ressource;
import com.galvenor.appgratis.core.scenario.Scenario;

import org.json.JSONException;
import org.json.JSONObject;

public class AppGratisScenario extends Scenario {

    /**
     * Scenario id used when scenario.type is empty; ".json" is appended to form the file name.
     */
    private static final String DEFAULT_NAME = "default-1.02";

    private static AppGratisScenario instance;

    public synchronized static AppGratisScenario getInstance() {
        if (instance == null) {
            instance = new AppGratisScenario();
        }

        return instance;
    }

    private BroadcastReceiver receiver;

    private AppGratisScenario() {
        super(AppGratis.getAppContext(), AppGratisModelCenter.getInstance());


        // The condition objects are registered before the first load, so conditions such as
        // 'M.isAModelDisplayed() == false' can resolve M.
        ConditionExecutor.getInstance(AppGratis.getAppContext()).addObject("M", AppGratisModelCenter.getInstance());
        ConditionExecutor.getInstance(AppGratis.getAppContext()).addObject("O", new OpenMDIWrapper());
        ConditionExecutor.getInstance(AppGratis.getAppContext()).addObject("S", new SystemParameterHelperWrapper());


        updateUsingCurrentID();

        // Prepare receiver to start again scenario when update downloaded a new package
        // or the splash was dismissed
        receiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {

                // Restart scenario
                updateUsingCurrentID();

                // If splash isn't shown
                // or package wasn't downloaded, trigger scenario
                if(!"package.downloaded.new".equals(intent.getAction()) || !AppGratisModelCenter.isSplashShown){
                    start();
                }

            }
        };

        // Prepare intent filters for receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("package.downloaded.new");
        filter.addAction("application.splash.dismissed");

        // Register receiver
        AppGratisBroadcastManager.getInstance(AppGratis.getAppContext()).registerReceiver(receiver, filter);
    }


    private void updateUsingCurrentID(){

        // Pause current scenario
        pause();

        // Get scenario identifier from parameter
        String scenarioID = AppGratis.parameters.get("scenario.type");
        if(scenarioID == null || scenarioID.length() == 0){
            scenarioID = DEFAULT_NAME;
        }

        // Get JSONObject
        JSONObject content = readFromFile(scenarioID+".json");
        if(content != null){
            updateFromJSON(content);
        }
    }

    private JSONObject readFromFile(String name){
        JSONObject toReturn = null;

        try{

            // Retrieve file content
            Ressource<?> ressource = PackageManager.getInstance(AppGratis.getAppContext()).getRessource(name, PackageType.SCENARIO, FileDepth.ANYWERE);
            if(ressource == null){
                throw new NullPointerException("No scenario found with name: "+name);
            }

            // Extract JSONObject
            toReturn = new JSONObject(ressource.getContentAsString());

        }catch(Exception e){

            // A missing or unparsable file falls back to the default file. When the default itself
            // fails, the error is logged and null is returned, so there is only one level of
            // recursion.
            if(name.equals(DEFAULT_NAME + ".json")){
                Logger.error("Error while retriving scenario file: "+name, e);
            }
            else{
                Logger.warning("Error while retriving scenario file: "+name+". Will try with the default one.", e);
                toReturn = readFromFile(DEFAULT_NAME+".json");
            }
        }

        return toReturn;
    }



    @Override
    protected void ensureMinimalActions() {
        // The keys and strings use single quotes, which org.json's parser accepts. The three
        // actions open the popup, settings and infos models only while no model is displayed.
        StringBuilder jsonString = new StringBuilder("{");
            jsonString
                    .append("'application.event.download':[{'type':'activityModel','model':'popup-1.0','conditions' :['M.isAModelDisplayed() == false'],'ui':{'minloadertime':false},'animation':{'easingIn':'FADE_IN','timeIn':200,'easingOut':'FADE_OUT','timeOut':200}}]");
            jsonString.append(",");
            jsonString
                    .append("'application.settingsbutton.clicked':[{'type':'activityModel','model':'settings-1.2','conditions':['M.isAModelDisplayed() == false'],'ui':{'hideactionbar':false},'animation':{'easingIn':'SLIDE_IN_TOP','easingOut':'SLIDE_OUT_BOTTOM'}}]");
            jsonString.append(",");
            jsonString
                    .append("'application.infobutton.clicked':[{'type':'activityModel','model':'infos-1.0','conditions':['M.isAModelDisplayed() == false'],'ui':{'hideactionbar':false},'animation':{'easingIn':'SLIDE_IN_TOP','easingOut':'SLIDE_OUT_BOTTOM'}}]");
            jsonString.append("}");

        try {
            JSONObject object = new JSONObject(jsonString.toString());
            updateFromJSON(object);
        } catch (JSONException e) {
            // A parse failure is logged and leaves the scenario without these actions.
            Logger.error("Unable to ensure minimal action.", e);
        }
    }
}
