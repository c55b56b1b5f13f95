/*
 * Logger declares no abstract members, so this class has nothing to override.
 */
package logging.impl

import android.content.Context
import logging.Logger

class LoggerImpl(context: Context) : Logger
