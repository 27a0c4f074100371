package mellevex.taskd;

/**
 * What the task manager hands a running script.
 */
public class IMScriptContext {
}
