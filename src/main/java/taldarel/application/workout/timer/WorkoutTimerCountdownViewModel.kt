/*
 * Runs one countdown in whole seconds on the Handler. setCountdownTime stores the start value, and
 * setIsRunning starts or stops a runnable that lowers time once per second. Every change to time
 * is reported through timeDidChange. When time reaches zero, it returns to the start value,
 * "Finish" is posted for speech, countdownComplete fires and the running flag is cleared. The
 * hour, minute and second LiveData only hold what was set, and none of them feeds startTime here.
 */
package taldarel.application.workout.timer

import android.content.Context
import android.os.Handler

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class WorkoutTimerCountdownViewModel(
    val context: Context,
    private val timeDidChange: ((Int) -> Unit),
    private val countdownComplete: (() -> Unit),
    private val postTTS: ((String) -> Unit)
):ViewModel() {

    private var time = 0
        private set(value){
            field = value
            timeDidChange.invoke(value)
        }
    /**
     * Assigning startTime also assigns time, so a new start value is reported at once through
     * timeDidChange.
     */
    private var startTime = 0
        private set(value){
            field = value
            time = value
        }
    /**
     * True only for a positive start value, which is also what setIsRunning needs before it
     * schedules a tick.
     */
    val isReady: Boolean
        get(){ return startTime > 0
    }

    private var handler = Handler()

    private val _hrs = MutableLiveData<Int>()
    private val hrs: LiveData<Int> = _hrs

    private val _mins = MutableLiveData<Int>()
    private val mins: LiveData<Int> = _mins

    private val _secs = MutableLiveData<Int>()
    private val secs: LiveData<Int> = _secs

    private val _isRunning = MutableLiveData<Boolean>()
    private val isRunning: LiveData<Boolean> = _isRunning

    fun getHrs(): LiveData<Int>{
        return hrs
    }
    fun setHrs(value: Int){
        _hrs.value = value
    }
    fun getMins(): LiveData<Int>{
        return mins
    }
    fun setMins(value: Int){
        _mins.value = value
    }
    fun getSecs(): LiveData<Int>{
        return secs
    }
    fun setSecs(value: Int){
        _secs.value = value
    }
    fun isRunning(): LiveData<Boolean>{
        return isRunning
    }
    fun setIsRunning(value: Boolean){
        _isRunning.value = value
        // With delay 0, the first tick runs as soon as the Handler reaches it. Resuming after a
        // pause continues from the current time rather than from startTime.
        if (value && startTime > 0){
            handler.postDelayed(runnable, 0)
        }
        else{
            handler.removeCallbacks(runnable)
        }
    }

    fun reset(){
        handler.removeCallbacks(runnable)
        time = startTime
    }

    /**
     * Besides storing the value, this fires countdownComplete and removes any pending tick, so a
     * running countdown stops.
     */
    fun setCountdownTime(time: Int){
        startTime = time
        countdownComplete()
        setIsRunning(false)
    }

    private val runnable = object: Runnable {
        override fun run() {
            time--
            if (time == 0){
                reset()
                postTTS("Finish")
                countdownComplete()
                setIsRunning(false)
            }
            else{
                handler.postDelayed(this, 1000)
            }
        }
    }
}
