/*
 * Runs queued stitching tasks on a background thread inside a foreground service. It reports their
 * progress to a caller through a PendingIntent and a progress notification, and a notification
 * action can cancel the work. Callers pass tasks to dispatchTask: while a stitch is running they
 * join the static queue, otherwise they run at once on the shared pool with no service.
 * onStartCommand shows the notification, takes a partial wake lock and, if no run is active,
 * starts runTasks, which drains the queue with this service as each task's host, then releases the
 * lock and stops. Every callback returns continueStitching, which the stop action's receiver
 * clears.
 */
package com.facebook.rethinkvision.Bimostitch;

import G.l_2;
import G.o_2;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Progress is a running percentage kept in currentProgress. prepareStitch and panoramas_recognized
 * set the per-stage increments, and on_progress adds one of them for each stage it is told about.
 */
public class StitcherService extends Service implements BimostitchCallBacks {

	/**
	 * Static so StopServiceReceiver can clear it. The callbacks return it, and sendStitchDone
	 * reports its negation as "cancelled".
	 */
	public static boolean continueStitching=true;
	/**
	 * ArrayDeque is not thread-safe, so offers and polls lock on the deque itself.
	 */
	public static final Deque<ServiceTask> taskQueue=new ArrayDeque<>();
	/**
	 * Runs both the queue-draining loop and tasks dispatched while idle.
	 */
	public static final ExecutorService executor=Executors.newCachedThreadPool();
	/**
	 * Set when onStartCommand starts a run and cleared when runTasks ends or in onDestroy.
	 * dispatchTask uses it to choose between queueing a task and running it at once.
	 */
	public static boolean isStitching;
	public int panoramaCount;
	public int pageCount=0;
	/**
	 * runTasks replaces this with each task's own intent before running the task, so results go to
	 * that task's caller.
	 */
	public PendingIntent resultPendingIntent=null;
	public o_2 notificationManager;
	public l_2.e_2 notificationBuilder;
	/**
	 * Percent added per reported stage. prepareStitch sets the first four and panoramas_recognized
	 * sets the rest.
	 */
	public double currentProgress, firstStepProgress, secondStepProgress,
			fourthStepProgress, thirdStepProgress, bonusProgress, mergeProgress,
			alignProgress, offsetProgress;
	public double remainingProgress, previewProgress, indexProgress;
	public boolean preserveExposure, hasExtraRow, halfLastRow;
	public boolean isTwoPass=false;
	public int stitchMode;
	public boolean showProgress=true;
	public PowerManager.WakeLock wakeLock;

	public static void enqueueTask(ServiceTask task){
		synchronized(taskQueue) {
			taskQueue.offer(task);
		}
	}

	/**
	 * On API 31 and later a PendingIntent must state its mutability. Marking it mutable lets the
	 * extras given to send() be filled in; results arrive with request code 23.
	 */
	public static PendingIntent createResultIntent(h.b_2 activity){
		PendingIntent resultPendingIntent;

		if (Build.VERSION.SDK_INT>=31)
			resultPendingIntent=activity.createPendingResult(23,new Intent(), PendingIntent.FLAG_MUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
		else resultPendingIntent=activity.createPendingResult(23,new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		return resultPendingIntent;
	}

	public static boolean isStitching(){
		return isStitching;
	}

	public static void enqueueInit(){
		dispatchTask(new InitTask());
	}

	/**
	 * An idle call runs the task at once with execute(null), so it gets no service. During a
	 * stitch the task is queued and runTasks later runs it with this service.
	 */
	public static void dispatchTask(ServiceTask task){
		if(isStitching())
			enqueueTask(task);
		else
			executor.execute(new Runnable() {
				ServiceTask task;

				// An anonymous class cannot declare a constructor, so this setter passes the task
				// in and returns the Runnable for chaining.
				Runnable withTask(ServiceTask theTask){
					this.task=theTask;
					return this;
				}

				@Override
				public void run(){
					task.execute(null);
				}
			}.withTask(task));
	}


	public static void launchService(Context context){
		Intent stitcherIntent=new Intent(context,StitcherService.class);
		H.b_2.m(context,stitcherIntent);
	}


	@Override
	public IBinder onBind(Intent intent){
		return null;
	}

	@Override
	public void onCreate(){
		super.onCreate();
	}

	@Override
	public void onDestroy(){
		// Clearing the flag makes later dispatches run directly. The wake lock is released here
		// only if runTasks has not already released it.
		isStitching=false;
		if(wakeLock!=null)
			if(wakeLock.isHeld()) wakeLock.release();
		super.onDestroy();
	}


	public final void deleteImage(String filename){
		// Up to Android 10 the MediaStore row whose DATA column matches the path is deleted. Later
		// versions delete the file directly.
		if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.Q){
			ContentResolver r=getContentResolver();
			r.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA+"=?",new String[]{filename});
		}else{
			File f=new File(filename);
			if(f.exists()) f.delete();
		}
	}

	public final void deleteFiles(String[] filenames){
		if(filenames==null) return;

		for(int i=0;i<filenames.length;i++){
			deleteImage(filenames[i]);
		}
	}


	public void sendStitchDone(String[] progressReports, String[] sourceFiles, int previewId, boolean deleteSourceFiles, boolean unPinSourceFiles){
		Intent stitchDoneIntent=new Intent();
		Bundle b=new Bundle();
		// The reports and the preview id are added only when reports exist. The done flag and
		// "cancelled" are always set.
		if(progressReports!=null){
			b.putStringArray("progress reports",progressReports);
			b.putInt("preview_id",previewId);
		}
		stitchDoneIntent.putExtra("com.facebook.rethinkvision.Bimostitch.stitch_done",true);
		stitchDoneIntent.putExtra("cancelled",!continueStitching);
		stitchDoneIntent.putExtras(b);
		// Files are deleted only when unpinning, when the caller asks for deletion and when the
		// auto-delete preference (default false) is on. Unpinning itself needs only
		// unPinSourceFiles.
		if(unPinSourceFiles){
			if(deleteSourceFiles)
				if(androidx.preference.PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("pref_key_auto_delete_settings",false)) deleteFiles(sourceFiles);
			TempFiles.setPinned("temp_img",sourceFiles,false);
		}
		this.sendResult(200,stitchDoneIntent);
	}

	/**
	 * Example: panoramaCount 2 gives steps of 2.5, 5, 7.5 and 5, so the four pass-0 stages add 20
	 * percent per panorama and 40 in total. A zero count is later replaced in
	 * panoramas_recognized.
	 */
	public void prepareStitch(int panoramaCount, boolean showProgress, boolean preserveExposure, boolean hasExtraRow, boolean halfLastRow, boolean isTwoPass, int stitchMode){
		sendStartBroadcast();
		this.showProgress=showProgress;
		this.preserveExposure=preserveExposure;
		this.hasExtraRow=hasExtraRow;
		this.stitchMode=stitchMode;
		this.halfLastRow=halfLastRow;
		this.isTwoPass=isTwoPass;

		this.panoramaCount=panoramaCount;
		this.firstStepProgress=5/(double)panoramaCount;
		this.secondStepProgress=10/(double)panoramaCount;
		this.fourthStepProgress=10/(double)panoramaCount;
		this.thirdStepProgress=15/(double)panoramaCount;
		currentProgress=0;
	}

	public final void runTasks(){

		TempFiles.prepare(this);

		// The size is checked again after each task, so tasks queued during the drain also run.
		while(taskQueue.size()>0){
			ServiceTask task;
			synchronized(taskQueue) {
				task=taskQueue.poll();
			}
			if(task!=null){
				resultPendingIntent=task.getResultIntent();
				task.execute(this);
			}
		}

		// After the drain the service releases the lock, removes its notification, stops itself
		// and only then clears isStitching.
		if(wakeLock.isHeld()) wakeLock.release();
		stopForeground(true);
		stopSelf();
		isStitching=false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Each start command rebuilds the notification and calls startForeground, even while a run
		// is active. Only a start made while idle launches runTasks.
		notificationManager=o_2.b(this);
		final String CHANNEL_ID = "Bimostitch";

		// The stop action only broadcasts to StopServiceReceiver. Cancelling then depends on the
		// callbacks returning the cleared flag.
		Intent ni=new Intent(this,StopServiceReceiver.class);
		ni.setAction("com.facebook.rethinkvision.Bimostitch.pro.action.STOP");
		PendingIntent stopServicePendingIntent;
		if (Build.VERSION.SDK_INT>=31)
			stopServicePendingIntent=PendingIntent.getBroadcast(this,0,ni,PendingIntent.FLAG_MUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
		else stopServicePendingIntent=PendingIntent.getBroadcast(this,0,ni,PendingIntent.FLAG_UPDATE_CURRENT);

		notificationBuilder=new l_2.e_2(this,CHANNEL_ID)
				.i(getString(R.string.app_name))
				.h(getString(R.string.stitch_pano))
				.r(2131689473)
				.q(100,0,false)
				.o(true)
				.p(0)
				.a(R.drawable.stop,getString(R.string.stop),stopServicePendingIntent);
		startForeground(1,notificationBuilder.b());

		if(!isStitching){
			isStitching=true;
			// A partial wake lock keeps the CPU running with the screen off until runTasks or
			// onDestroy releases it.
			PowerManager powerManager=(PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
			wakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"bimostitch:wakeTag");
			wakeLock.acquire();
			executor.execute(this::runTasks);
		}
		return Service.START_NOT_STICKY;
	}


	public static class StopServiceReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			continueStitching=false;
		}
	}


	/**
	 * If the caller's PendingIntent was cancelled, the message is dropped silently.
	 */
	public void sendResult(int messageCode, Intent intent){
		try{
			if(resultPendingIntent!=null) resultPendingIntent.send(this,messageCode,intent);
		}catch(PendingIntent.CanceledException e){}
	}

	public void updateProgress(String step, int index, double percentage, int imageCount){
		Intent i=new Intent();
		// Summed increments can pass 100. Example: 37.8, index 1, imageCount 4 gives "37" and
		// step+" 2 "+of+" 4"; index is shown one-based.
		if(percentage>100) percentage=100;
		String[] progressMessage=new String[]{""+(int)percentage,
				(imageCount>0 ? (step+" "+(index+1)+" "+getResources().getString(R.string.of)+" "+imageCount) : step)};
		Bundle b=new Bundle();
		b.putStringArray("progress message",progressMessage);
		i.putExtras(b);

		// The notification changes only if POST_NOTIFICATIONS is granted. The result intent is
		// sent either way.
		if(H.b_2.a(this,Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED){
			notificationBuilder.q(100,(int)percentage,false);
			notificationBuilder.h(progressMessage[1]);
			notificationManager.d(1,notificationBuilder.b());  //Update the content of the existing notification with the specified id
		}

		try{
			if(resultPendingIntent!=null) resultPendingIntent.send(this,200,i);

		}catch(PendingIntent.CanceledException e){}
	}

	public void sendPreviewState(String filename, int[] index){
		Intent i=new Intent();
		Bundle b=new Bundle();
		b.putIntArray("image_indices",index);
		b.putString("preview_state_path",filename);
		i.putExtras(b);
		// Code 100 sets preview states apart from progress, start and done messages, which use
		// 200.
		this.sendResult(100,i);
	}

	public void sendStartBroadcast(){
		Intent intent=new Intent();
		intent.putExtra("com.facebook.rethinkvision.Bimostitch.stitch_start",true);
		sendResult(200,intent);
	}

	@Override
	public boolean on_preview_state_saved(String filename, int[] page_ids){

		sendPreviewState(filename,page_ids);
		return continueStitching;
	}

	@Override
	public boolean on_progress(int currentPage, int currentImage, int currentStage, int Pass ){

		String msg;

		// Pass 0 stages and pass 2 stages 9 and 10 report against panoramaCount and return early.
		// Pass 1 stage 6 and pass 2 stages 0, 5, 7 and 8 break out to the shared update at the
		// end. Any other pass or stage adds nothing and sends no update.
		switch (Pass){
			case 1:
				switch (currentStage){
					case 6:
						this.currentProgress=this.currentProgress+this.bonusProgress;
						msg=getResources().getString(R.string.build_seam_indexer);
						break;
					default:
						return continueStitching;
				}
				break;
			case 2:
				switch (currentStage){
					case 0:
						this.currentProgress=this.currentProgress+this.mergeProgress;
						msg=getResources().getString(R.string.merging_seams);
						break;
					case 5:
						this.currentProgress=this.currentProgress+this.alignProgress;
						msg=getResources().getString(R.string.merging_seams);
						break;
					case 7:
						this.currentProgress=this.currentProgress+this.offsetProgress;
						msg=getResources().getString(R.string.level_exposure);
						break;
					case 9:
						this.currentProgress=this.currentProgress+this.previewProgress;
						msg=getResources().getString(R.string.calc_proj);
						updateProgress(msg,currentImage,this.currentProgress,this.panoramaCount);
						return continueStitching;
					case 8:
						this.currentProgress=this.currentProgress+this.remainingProgress;
						msg=getResources().getString(R.string.merging_seams);
						break;
					case 10:
						this.currentProgress=this.currentProgress+this.indexProgress;
						msg=getResources().getString(R.string.calc_proj);
						updateProgress(msg,currentImage,this.currentProgress,this.panoramaCount);
						return continueStitching;
					default:
						return continueStitching;
				}
				break;
			case 0:
				// Each branch returns, so pass 0 never reaches the outer default or the shared
				// update.
				switch (currentStage){
					case 0:
						this.currentProgress=this.currentProgress+this.firstStepProgress;
						msg=getResources().getString(R.string.initializing);
						updateProgress(msg,currentImage,this.currentProgress,this.panoramaCount);
						return continueStitching;
					case 1:
						this.currentProgress=this.currentProgress+this.secondStepProgress;
						msg=getResources().getString(R.string.calc_proj);
						updateProgress(msg,currentImage,this.currentProgress,this.panoramaCount);
						return continueStitching;
					case 3:
						this.currentProgress=this.currentProgress+this.thirdStepProgress;
						msg=getResources().getString(R.string.registering_photos);
						updateProgress(msg,currentImage,this.currentProgress,this.panoramaCount);
						return continueStitching;
					case 4:
						this.currentProgress=this.currentProgress+this.fourthStepProgress;
						msg=getResources().getString(R.string.registering_photos);
						updateProgress(msg,currentImage,this.currentProgress,this.panoramaCount);
						return continueStitching;
					default:
						return continueStitching;
				}
			default:
				return continueStitching;
		}
		// Stages of passes 1 and 2 are counted per page
		updateProgress(msg,currentPage,this.currentProgress,this.pageCount);
		return continueStitching;
	}

	// Splits the progress budget over the stitching stages
	@Override
	public boolean panoramas_recognized(int panoramas, int illu_images ){
		// Replaces the count given to prepareStitch. Math.max keeps a count of zero from being
		// used as a divisor.
		this.panoramaCount=panoramas;
		if(isTwoPass){
			// Example: preserveExposure, 2 panoramas, mode 0 and no half row give offset 8.33,
			// merge (25−8.33)/2=8.33, align 75/4=18.75, index 4.17 and remaining 18.75−4.17=14.58.
			offsetProgress=preserveExposure ? 25.0/3 : 0;
			mergeProgress=(25-offsetProgress)/Math.max(panoramas,1);
			alignProgress=75.0/(2*Math.max(panoramas,1));
			remainingProgress=75.0/(2*Math.max(panoramas,1));

			if(stitchMode==0||stitchMode==1||stitchMode==2||hasExtraRow){
				indexProgress=(25.0/3)/Math.max(panoramas,1);
				remainingProgress-=indexProgress;
			}
			// In modes 1 and 2 the index step adds only half the share just taken from
			// remainingProgress.
			if(stitchMode==2||stitchMode==1) indexProgress=indexProgress/2;
			// A half last row halves the align step and takes a preview share out of
			// remainingProgress.
			if(halfLastRow){
				alignProgress=alignProgress/2;
				previewProgress=(25.0/3)/Math.max(panoramas,1);
				remainingProgress-=previewProgress;
			}
		}else{
			// Example: preserveExposure, illu_images 4 and 2 panoramas give offset 1.25, bonus
			// (10−5)/2=2.5, merge 2.5, and align and remaining 11.25 each before the index or
			// preview shares are taken.
			offsetProgress=preserveExposure ? 5.0/Math.max(illu_images,1) : 0;
			bonusProgress=(10.0-(offsetProgress*illu_images))/Math.max(panoramas,1);
			mergeProgress=5.0/Math.max(panoramas,1);
			alignProgress=22.5/Math.max(panoramas,1);
			remainingProgress=22.5/Math.max(panoramas,1);

			if(stitchMode==0||stitchMode==1||stitchMode==2||hasExtraRow){
				indexProgress=5.0/Math.max(panoramas,1);
				remainingProgress-=indexProgress;
			}
			if(stitchMode==2||stitchMode==1) indexProgress=indexProgress/2;
			if(halfLastRow){
				alignProgress=alignProgress/2;
				previewProgress=5.0/Math.max(panoramas,1);
				remainingProgress-=previewProgress;
			}
		}
		// Pass 1 and pass 2 stage messages count against this.
		this.pageCount=illu_images;
		return continueStitching;

	}

}
