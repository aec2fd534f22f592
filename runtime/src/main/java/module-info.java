module de.evbenia.runtime {
	exports de.evbenia.runtime;

	// Main finds the startup services of all other modules through ServiceLoader.
	uses de.evbenia.runtime.IStartupService;
}
