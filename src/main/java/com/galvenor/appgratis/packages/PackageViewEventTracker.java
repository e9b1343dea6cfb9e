/*
 * Records package view events and forwards them to the server through the base event tracker.
 * onPackageViewed checks the view tracking mode, then adds a PackageViewHistory to the shared
 * events list under that list's lock, signals the change and asks for a send. callWebservice
 * builds a PackageHistoryWebservice and submits it to the executor; if either step throws, the
 * batch goes to onSendToServerFailed. The install, update and uninstall callbacks throw instead,
 * so the single instance only handles views.
 */
package com.galvenor.appgratis.packages;

import android.content.Context;

import com.galvenor.appgratis.AppGratisWebserviceExecutor;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.webservice.PackageHistoryWebservice;

import java.util.List;

/**
 * The {@link PackageEventTracker} specialized in sending package view events.
 */
public class PackageViewEventTracker extends PackageEventTracker
{
    /**
     * Single shared instance, created lazily by getSynchronizedInstance.
     */
    private static PackageViewEventTracker instance;
    
    public static PackageEventTracker getInstance(Context context)
    {
        return PackageViewEventTracker.getSynchronizedInstance(context);
    }
   
   /**
    * Synchronized so concurrent first calls cannot each build an instance; only the Context from
    * the first call is kept.
    */
   public static synchronized PackageViewEventTracker getSynchronizedInstance(Context context)
   {
       if (instance == null)
       {
           instance = new PackageViewEventTracker(context);
       }
       return instance;
   }
   
   private PackageViewEventTracker(Context context)
   {
       super(context);
   }
   
   @Override
   public void onPackageInstalled(String packageID)
   {
       // IllegalAccessError is an Error, not an Exception, so a caller's catch (Exception) will
       // not catch it.
       throw new IllegalAccessError("This tracker track only view events");
   }

   @Override
   public void onPackageUpdated(String packageID)
   {
       throw new IllegalAccessError("This tracker track only view events");
   }

   @Override
   public void onPackageUninstalled(String packageID)
   {
       throw new IllegalAccessError("This tracker track only view events");
   }
   
   /**
    * A null packageID throws before anything is stored; campaignID and day may be null, since
    * PackageViewHistory.equals allows for that.
    */
   public void onPackageViewed(String packageID, String campaignID, boolean active, String day)
   {
       if (packageID == null)
       {
           throw new NullPointerException("Null bundle");
       }
       // only when the view events mode is on
       if (this.shouldTrack(new PackageTrackerMode(PackageTrackerMode.VIEW)))
       {
           // The add and onChange share one lock, so other threads touching events never see the
           // new entry without its change notice.
           synchronized (this.events)
           {
               this.events.add(new PackageViewHistory(packageID, campaignID, active, day));
               this.onChange();
           }
           this.triggerSendToServer();
       }
   }

   @Override
   protected void callWebservice(List<PackageHistory> data, int endCallFlag)
   {
       PackageHistoryWebservice ws;
       try
       {
           ws = PackageHistoryWebservice.create(this.applicationContext, endCallFlag, data, true);
           AppGratisWebserviceExecutor.getInstance(this.applicationContext).submit(ws);
       }
       catch (Exception e)
       {
           Logger.error("Error while initializing PackageHistoryWebservice", e);
           // The batch that could not be sent is handed back to the base class here rather than
           // being dropped.
           this.onSendToServerFailed(data);
       }
   }

   @Override
   public String getFileName()
   {
       return "package_view_event_history.data";
   }
}
