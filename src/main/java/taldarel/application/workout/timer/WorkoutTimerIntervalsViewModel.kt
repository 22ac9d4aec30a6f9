/*
 * Runs work/rest interval rounds in whole seconds. The minute and second setters keep workTotal
 * and restTotal in seconds, setIsRunning starts or resumes a phase, and one runnable ticks each
 * second on the Handler. Each change to time reports the phase, current rep, remaining time and
 * rep count through timeDidChange, so isResting and currentRep must be updated before time is
 * assigned. A round is work then rest. After the rest of the last rep, the timer resets, posts
 * "Finish" and calls timerComplete.
 */
package taldarel.application.workout.timer

import android.content.Context
import android.os.Handler

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class WorkoutTimerIntervalsViewModel(
    val context: Context,
    private val timeDidChange: ((Boolean, Int, Int, Int) -> Unit),
    private val timerComplete: (() -> Unit),
    private val postTTS: ((String) -> Unit)
):ViewModel() {
    private var workTotal: Int = 0
    private var restTotal: Int = 0
    private var repsTotal: Int = 0
    var time = 0
        set(value){
            field = value
            timeDidChange.invoke(isResting, currentRep, time, repsTotal)
        }
    private var isResting = false
    private var currentRep = 0

    private var handler = Handler()

    private val _workMins = MutableLiveData<Int>()
    private val workMins: LiveData<Int> = _workMins
    private val _workSecs = MutableLiveData<Int>()
    private val workSecs: LiveData<Int> = _workSecs
    private val _restMins = MutableLiveData<Int>()
    private val restMins: LiveData<Int> = _restMins
    private val _restSecs = MutableLiveData<Int>()
    private val restSecs: LiveData<Int> = _restSecs
    private val _reps = MutableLiveData<Int>()
    private val reps: LiveData<Int> = _reps
    private val _isRunning = MutableLiveData<Boolean>()
    private val isRunning: LiveData<Boolean> = _isRunning

    fun getWorkMins(): LiveData<Int>{
        return workMins
    }
    fun getWorkSecs(): LiveData<Int>{
        return workSecs
    }
    fun getRestMins(): LiveData<Int>{
        return restMins
    }
    fun getRestSecs(): LiveData<Int>{
        return restSecs
    }
    fun getReps(): LiveData<Int>{
        return reps
    }

    val isReady: Boolean
        get() {
            // Needs at least one rep and a non-zero work or rest length. A zero-length phase still
            // lasts one tick before the next phase starts.
            return repsTotal > 0 && (workTotal > 0 || restTotal > 0)
        }
    val startTime: Int
        get() {
            // Depends on isResting, which is why startWork and startRest set the phase before
            // reading this.
            return if (isResting) restTotal else workTotal
        }

    fun isRunning(): LiveData<Boolean>{
        return isRunning
    }
    fun setIsRunning(value: Boolean){
        _isRunning.value = value
        if (value && repsTotal > 0){
            // currentRep is 0 only before the first work phase of a run, so a fresh phase starts
            // then. Otherwise the paused phase resumes with its remaining time.
            if (currentRep > 0){
                if (isResting){
                    resumeRest()
                }
                else{
                    resumeWork()
                }
            }
            else{
                if (isResting){
                    startRest()
                }
                else{
                    startWork()
                }
            }
        }
        else{
            handler.removeCallbacks(runnable)
        }
    }

    fun startWork(){
        currentRep++
        isResting = false
        time = startTime
        workTimerStart()
        postTTS("Work")
    }
    fun resumeWork(){
        workTimerStart()
    }
    fun workTimerStart(){
        // Removing first keeps at most one pending tick, so repeated starts do not speed up the
        // countdown.
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, 1000)
    }

    fun startRest(){
        isResting = true
        time = startTime
        restTimerStart()
        postTTS("Rest")
    }
    fun resumeRest(){
        restTimerStart()
    }
    fun restTimerStart(){
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, 1000)
    }

    fun invalidateCurrent(){
        handler.removeCallbacks(runnable)
    }

    fun reset(){
        handler.removeCallbacks(runnable)
        time = 0
        isResting = false
        setIsRunning(false)
        // Cleared after setIsRunning, so the time callback above still reports the finished rep.
        // The next start begins with startWork and rep 1.
        currentRep = 0
    }

    fun setWorkMins(value: Int){
        _workMins.value = value
        // For example, 1 minute with 30 seconds gives 90. An unset other field counts as 0.
        workTotal = value * 60 + (_workSecs.value ?: 0)
    }
    fun setWorkSecs(value: Int){
        _workSecs.value = value
        workTotal = value + (_workMins.value ?: 0) * 60
    }
    fun setRestMins(value: Int){
        _restMins.value = value
        restTotal = value * 60 + (_restSecs.value ?: 0)
    }
    fun setRestSecs(value: Int){
        _restSecs.value = value
        restTotal = value + (_restMins.value ?: 0) * 60
    }
    fun setReps(value: Int){
        _reps.value = value
        repsTotal = value
    }

    private val runnable = object: Runnable {
        override fun run() {
            // Clamping keeps time at 0 for a zero-length phase instead of letting it go negative.
            time = if (time > 0) time - 1 else 0
            if (time == 0){
                invalidateCurrent()
                if (isResting){
                    // Example with work 3, rest 2 and reps 2: work 3→0, rest 2→0, rep 2 work, rest
                    // again, then currentRep equals repsTotal and the run finishes after the final
                    // rest.
                    if (currentRep == repsTotal){
                        reset()
                        postTTS("Finish")
                        timerComplete()
                        return
                    }
                    startWork()
                }
                else{
                    startRest()
                }
            }
            // Replaces any tick that startWork or startRest just posted, so exactly one tick is
            // pending, one second later.
            handler.removeCallbacks(this)
            handler.postDelayed(this, 1000)
        }
    }
}
