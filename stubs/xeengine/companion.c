/*
 * STAND-IN for the libraries that XE3DEngine loads beside the engine: c++_shared, arcore_sdk_c,
 * arengine and luaengine. Each is built from this file under its own name, so that XE3DEngine's
 * loads succeed; the stand-in's work, Lua and AR included, is all in xeengine.c.
 */
int xeengine_companion_library = 1;
