/*
 * Builds the list of module applications the app shows from the module profile entries passed in.
 * initializeModules first maps each known module Guid to a fresh instance. The Moss module is
 * added only for Office 365 logins, and one generic web module is added per profile id that
 * matches the web base id. It then walks the profile entries in order, copies each entry's
 * settings onto the matching instance and lists that instance if its web server is available. The
 * resulting static list is shared state that getModuleApplication and moduleIndexForAppId only
 * read, so they return null or -1 until initializeModules has run.
 */
package mimeno.app.action;

import android.common.Guid;
import android.content.Context;

import mimeno.app.WebModuleApplication;
import mimeno.app.calendarcenterui.CalendarCenterApplication;
import mimeno.app.heroes.BillboardApplication;
import mimeno.app.mossui.MossApplication;
import mimeno.app.talktime.TalkTimeApplication;
import mimeno.common.ModuleApplication;
import mimeno.common.invokeitems.AppProfile;
import mimeno.conchshell.ui.ConchShellApplication;
import mimeno.datacube.ui.DataCubeApplication;
import mimeno.footprintgraph.ui.FootprintGraphApplication;
import mimeno.livevote.ui.LiveVoteApplication;
import mimeno.mindradar.ui.MindRadarApplication;
import mimeno.momentgarden.ui.MomentApplication;
import mimeno.newsboard.ui.NewsBoardApplication;
import mimeno.taskforce.ui.TaskForceApplication;
import mimeno.wishingwell.ui.WishingWellApplication;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.utilities.LoginConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

public class MimeNoHeart {
    /**
     * Rebuilt from scratch on each initializeModules call and null before the first one. Its order
     * is the order of the profile entries, minus ids with no mapped module and modules whose web
     * server is unavailable.
     */
    public static ArrayList<ModuleApplication> moduleApplications;

    public static void initializeModules(Context mContext, ArrayList<AppProfile.ModuleApplicationData> data){
        moduleApplications = new ArrayList<ModuleApplication>();
        // Holds every module the profile may enable, keyed by Guid. An entry here is only a
        // candidate and reaches moduleApplications only if data names its Guid.
        HashMap<Guid, ModuleApplication> moduleApplicationMap = new HashMap<Guid, ModuleApplication>();
        DirectoryApplication directoryApplication = new DirectoryApplication();
        TaskForceApplication taskForceApplication = new TaskForceApplication();
        TalkTimeApplication talkTimeApplication = new TalkTimeApplication();
        MomentApplication momentApplication = new MomentApplication();
        NewsBoardApplication newsBoardApplication = new NewsBoardApplication();
        MindRadarApplication mindRadarApplication = new MindRadarApplication();
        LiveVoteApplication liveVoteApplication = new LiveVoteApplication();
        WishingWellApplication wishingWellApplication = new WishingWellApplication();
        DataCubeApplication dataCubeApplication = new DataCubeApplication();
        BillboardApplication heroesApplication = new BillboardApplication();

        // Moss is a candidate only for Office 365 logins; otherwise a profile entry with its id
        // finds no map entry and is skipped.
        if(LoginConfiguration.isO365Login(mContext)) {
            MossApplication mossApplication = new MossApplication();
            moduleApplicationMap.put(MossApplication.mossAppId, mossApplication);
        }

        ConchShellApplication conchShellApplication = new ConchShellApplication();
        CalendarCenterApplication calendarCenterApplication = new CalendarCenterApplication();
        FootprintGraphApplication footprintGraphApplication = new FootprintGraphApplication();

        moduleApplicationMap.put(DirectoryApplication.directoryAppId, directoryApplication);
        moduleApplicationMap.put(TaskForceApplication.taskForceAppId, taskForceApplication);
        moduleApplicationMap.put(TalkTimeApplication.talkTimeAppId, talkTimeApplication);
        moduleApplicationMap.put(MomentApplication.momentAppId, momentApplication);
        moduleApplicationMap.put(NewsBoardApplication.newsBoardAppId, newsBoardApplication);
        moduleApplicationMap.put(MindRadarApplication.mindRadarAppId, mindRadarApplication);
        moduleApplicationMap.put(LiveVoteApplication.voteAppId, liveVoteApplication);
        moduleApplicationMap.put(ConchShellApplication.conchShellAppId, conchShellApplication);
        moduleApplicationMap.put(FootprintGraphApplication.footprintGraphAppId,footprintGraphApplication);
        moduleApplicationMap.put(WishingWellApplication.WishingWellAppId, wishingWellApplication);
        moduleApplicationMap.put(DataCubeApplication.dataCubeAppId, dataCubeApplication);
        moduleApplicationMap.put(CalendarCenterApplication.canlendarAppId, calendarCenterApplication);
        moduleApplicationMap.put(BillboardApplication.heroesAppId, heroesApplication);

        // First pass adds a new WebModuleApplication for each entry whose id string, cut to its
        // first 30 characters, equals baseAppId ignoring case, keyed by the entry's own id. These
        // puts run after the built-in ones, so a web id equal to a built-in id would replace that
        // module in the map.
        for (AppProfile.ModuleApplicationData item : data) {
            if (WebModuleApplication.baseAppId.equalsIgnoreCase(item.id.toString().substring(0, 30))) {
                WebModuleApplication webModuleApplication = new WebModuleApplication();
                webModuleApplication.registerAppId = item.id;
                moduleApplicationMap.put(webModuleApplication.registerAppId, webModuleApplication);
            }
        }

        for(AppProfile.ModuleApplicationData moduleApplicationData : data) {
            Guid appId = moduleApplicationData.id;

            // The entry carrying this one fixed Guid sets the cognitive flag from its
            // speechRecognition value. This happens whether or not a module is mapped to that
            // Guid, and it uses the application-wide context from CollaborationHeart instead of
            // mContext.
            if (Guid.parse("E839AAC0-608A-4A74-8C60-71729670F0F5").equals(appId)) {
                LoginConfiguration.setCognitiveEnable(CollaborationHeart.getAppContext(), moduleApplicationData.speechRecognition);
            }

            if(moduleApplicationMap.containsKey(appId)){
                ModuleApplication moduleApplication = moduleApplicationMap.get(appId);
                // The Skype flag is written only when the profile includes the TalkTime entry.
                if(appId.equals(TalkTimeApplication.talkTimeAppId)){
                    LoginConfiguration.setSkypeEnable(mContext, moduleApplicationData.skypeEnable);
                }

                // Both title and _name take the profile name; the remaining fields copy trial,
                // display and web-view navigation options one to one.
                moduleApplication.title = moduleApplicationData._name;
                moduleApplication.isTrial = moduleApplicationData.isTrial;
                moduleApplication._name = moduleApplicationData._name;
                moduleApplication.remainDays = moduleApplicationData.remainDays;
                moduleApplication.attachementMaxSize = moduleApplicationData.attachementMaxSize;
                moduleApplication._url = moduleApplicationData._url;
                moduleApplication._color = moduleApplicationData._color;
                moduleApplication.iconUrl = moduleApplicationData.iconUrl;
                moduleApplication.showWebPageTitle = moduleApplicationData.showWebPageTitle;
                moduleApplication.allowShare = moduleApplicationData.allowShare;
                moduleApplication.allowOpenInSystemBrowser = moduleApplicationData.allowOpenInSystemBrowser;
                moduleApplication.allowBackward = moduleApplicationData.allowBackward;
                moduleApplication.allowForward = moduleApplicationData.allowForward;
                moduleApplication.allowRefresh = moduleApplicationData.allowRefresh;

                // A module whose web server is reported unavailable keeps the copied settings but
                // stays off the list, so the lookups below return null or -1 for it.
                if(moduleApplication.isWebServerAvailable()) {
                    moduleApplications.add(moduleApplication);
                }
            }
        }
    }

    /**
     * Linear scan comparing the given Guid with each listed module's appId field. The first match
     * wins, and null is returned when nothing matches or the list was never built.
     */
    public static ModuleApplication getModuleApplication(Guid appId){
        if(moduleApplications != null){
            for(ModuleApplication moduleApplication : moduleApplications){
                if(moduleApplication.appId.equals(appId)){
                    return moduleApplication;
                }
            }
        }
        return null;
    }

    /**
     * Position in moduleApplications, so in filtered profile order: with entries A, B, C where B
     * fails the availability check, the module listed for C sits at index 1. Returns -1 when
     * absent or before initialization.
     */
    public static int moduleIndexForAppId(Guid appId) {
        if (moduleApplications != null) {
            for(int i = 0; i < moduleApplications.size(); i ++) {
                ModuleApplication moduleApplication = moduleApplications.get(i);
                if (moduleApplication.appId.equals(appId)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
