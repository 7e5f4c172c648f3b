package app.ble.comms.callback

import com.welvadex.blelib.ble.ble_manager.BLECommsError
import com.welvadex.blelib.constants.ErrorCodes
import com.welvadex.blelib.constants.IRCommand
import com.welvadex.blelib.models.BLEMessage
import com.welvadex.blelib.models.BLEResult
import java.util.Locale

        class SendResultHandler(private val task: CommandSender.SubscribeTask) : (BLEMessage?, BLECommsError?) -> Unit {

            override fun invoke(message: BLEMessage?, err: BLECommsError?) {
                if (message != null) {
                    // The root locale keeps the uppercasing, and so the command lookup, independent
                    // of the device language.
                    val result = message.data.uppercase(Locale.ROOT)
                    task.sender.comms.restartSingleSelectAdvertiserWithDelay()
                    task.emitter.onSuccess(
                        BLEResult(
                            ErrorCodes.SEND_COMMAND_SUCCESS.code, "Sending success",
                            if (!task.sender.isRaw) IRCommand.getCommandCode(
                                result
                            ) else null,
                            if (task.sender.isRaw) result else null
                        )
                    )
                } else {
                    // When both are null, the advertiser is not restarted and this handler never
                    // signals the emitter.
                    if (err != null) {
                        task.sender.comms.restartSingleSelectAdvertiserWithDelay()
                        task.sender.comms.handleError(task.emitter, err)
                    }
                }
            }
        }
