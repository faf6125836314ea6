/*
 * Stand-in for the Windows kernel32 library that ScreenAwake loads through JNA. The operating
 * system's power manager is not rebuilt: this only keeps the execution state it is given and
 * returns the previous one, as SetThreadExecutionState does.
 */
static int executionState = 0x80000000;

int SetThreadExecutionState(int esFlags) {
	int previous = executionState;
	executionState = esFlags;
	return previous;
}
