/*
 * A code-entry step of a V2 native authentication flow: it holds a correlation id, a scenario, the
 * client configuration and an optional continuation state, all handed to the base class.
 * submitCode and resendCode check that state, build command parameters, run one command through
 * CommandDispatcher on Dispatchers.IO and wait for it. The command result is first reduced to
 * either the expected result type or an APIError, then mapped to a public NativeAuthResultV2,
 * which often carries the next state object built from the returned continuation state. The
 * callback overloads only launch the suspend versions in pcaScope. The Parcelable creator rebuilds
 * an instance by reading four values in a fixed order.
 */
package com.microsoft.identity.nativeauth.statemachine.states

import android.os.Build
import android.os.Parcel
import android.os.Parcelable

import com.microsoft.identity.client.internal.CommandParametersAdapter
import com.microsoft.identity.common.java.commands.ICommandResult
import com.microsoft.identity.common.java.controllers.CommandDispatcher
import com.microsoft.identity.common.java.logging.LogSession
import com.microsoft.identity.common.java.logging.Logger
import com.microsoft.identity.common.java.nativeauth.commands.parameters.NativeAuthV2SubmitCodeCommandParameters
import com.microsoft.identity.common.java.nativeauth.controllers.results.INativeAuthCommandResult
import com.microsoft.identity.common.java.nativeauth.controllers.results.NativeAuthV2CommandResult
import com.microsoft.identity.common.java.nativeauth.controllers.results.NativeAuthV2ResendCodeCommandResult
import com.microsoft.identity.common.java.nativeauth.controllers.results.NativeAuthV2ResetPasswordSubmitCodeCommandResult
import com.microsoft.identity.common.java.nativeauth.controllers.results.NativeAuthV2SignInSubmitCodeCommandResult
import com.microsoft.identity.common.java.nativeauth.controllers.results.NativeAuthV2SignUpSubmitCodeCommandResult
import com.microsoft.identity.common.java.nativeauth.providers.responses.v2.NativeAuthV2ContinuationState
import com.microsoft.identity.common.nativeauth.internal.commands.NativeAuthV2ResendCodeCommand
import com.microsoft.identity.common.nativeauth.internal.commands.NativeAuthV2ResetPasswordSubmitCodeCommand
import com.microsoft.identity.common.nativeauth.internal.commands.NativeAuthV2SignInSubmitCodeCommand
import com.microsoft.identity.common.nativeauth.internal.commands.NativeAuthV2SignUpSubmitCodeCommand
import com.microsoft.identity.common.nativeauth.internal.controllers.v2.NativeAuthV2FlowController
import com.microsoft.identity.nativeauth.NativeAuthPublicClientApplication
import com.microsoft.identity.nativeauth.NativeAuthPublicClientApplicationConfiguration
import com.microsoft.identity.nativeauth.toListOfAuthMethodsV2
import com.microsoft.identity.nativeauth.toListOfRequiredUserAttributeV2
import com.microsoft.identity.nativeauth.statemachine.NativeAuthFlowScenarioV2
import com.microsoft.identity.nativeauth.statemachine.errors.NativeAuthErrorV2
import com.microsoft.identity.nativeauth.statemachine.errors.SubmitCodeErrorV2
import com.microsoft.identity.nativeauth.statemachine.results.NativeAuthResultV2
import com.microsoft.identity.nativeauth.utils.getCancellable

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// V2 state in which a code has to be submitted (or resent) to continue the flow
class CodeRequiredStateV2  : NativeAuthBaseStateV2 {

    /**
     * Used as the log tag and as the prefix of every method-call string passed to LogSession.
     */
    private val TAG = CodeRequiredStateV2::class.java.simpleName

    /**
     * continuationState defaults to null; an instance without it answers both submitCode and
     * resendCode with invalidState() before any command runs. The parcel constructor delegates
     * here and may pass null.
     */
    constructor(
        correlationId: String,
        scenario: NativeAuthFlowScenarioV2,
        config: NativeAuthPublicClientApplicationConfiguration,
        continuationState: NativeAuthV2ContinuationState? = null,
    ) : super(correlationId, scenario, config, continuationState) {

    }

    /**
     * Takes the correlation id from the continuation state itself, so the new state and the server
     * context it carries share one id. resendCode uses this form to build the follow-up
     * CodeRequiredStateV2.
     */
    constructor(
        continuationState: NativeAuthV2ContinuationState,
        scenario: NativeAuthFlowScenarioV2,
        config: NativeAuthPublicClientApplicationConfiguration
    ) : this(continuationState.correlationId, scenario, config, continuationState)

    /**
     * Callback type for the non-suspending submitCode overload; it receives the same
     * NativeAuthResultV2 the suspend overload returns.
     */
    interface SubmitCodeCallback : Callback<NativeAuthResultV2>

    /**
     * Returns at once; the result reaches callback.onResult from a coroutine launched in pcaScope,
     * not on the calling thread. If the suspend call throws, for example on cancellation, onResult
     * is not called.
     */
    fun submitCode(code: String, callback: SubmitCodeCallback) {
        LogSession.logMethodCall(TAG, correlationId, "$TAG.submitCode(code: String, callback: SubmitCodeCallback)")

        NativeAuthPublicClientApplication.pcaScope.launch {
            callback.onResult(submitCode(code))
        }
    }

    /**
     * Checks run in this order: missing continuation state gives invalidState(), an empty code
     * gives an invalid_code error, and an UNKNOWN scenario gives invalidState(). So an
     * UNKNOWN-scenario state with an empty code reports invalid_code. Only the empty string is
     * rejected; a code of spaces is sent as is.
     */
    suspend fun submitCode(code: String): NativeAuthResultV2 {
        LogSession.logMethodCall(TAG, correlationId, "$TAG.submitCode(code: String)")

        val continuationStateV2 = continuationState ?: return invalidState()

        if (code.isEmpty()) {
            return SubmitCodeErrorV2(
                "invalid_code",
                null,
                "Code cannot be empty.",
                correlationId,
                scenario
            )
        }

        // Rejecting UNKNOWN here means no command parameters are built for it; the UNKNOWN branch
        // in the when below only keeps that when exhaustive.
        if (scenario == NativeAuthFlowScenarioV2.UNKNOWN) {
            return invalidState()
        }

        // Parameter building, dispatch and the wait for the future all run on Dispatchers.IO, so
        // the caller's dispatcher is not held while the command runs.
        return withContext(Dispatchers.IO) {
            try {
                val commandParameters = CommandParametersAdapter.createNativeAuthV2SubmitCodeCommandParameters(
                    config,
                    config.oAuth2TokenCache,
                    code,
                    continuationStateV2
                )

                // Each scenario has its own helper because each expects a different command result
                // type and maps different next steps.
                when (scenario) {
                    NativeAuthFlowScenarioV2.SIGN_IN -> submitSignInCode(commandParameters)
                    NativeAuthFlowScenarioV2.SIGN_UP -> submitSignUpCode(commandParameters)
                    NativeAuthFlowScenarioV2.RESET_PASSWORD -> submitResetPasswordCode(commandParameters)
                    NativeAuthFlowScenarioV2.UNKNOWN -> invalidState()
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates as cancellation instead of
                // becoming a client_exception result; this catch must stay before the general
                // Exception catch, since CancellationException is an Exception.
                throw e
            } catch (e: Exception) {
                // Any other failure, including one thrown while building the command parameters,
                // is logged and returned as a client_exception error that carries the exception.
                Logger.error(TAG, correlationId, "Exception thrown in submitCode", e)
                SubmitCodeErrorV2(
                    "client_exception",
                    null,
                    "MSAL client exception occurred in submitCode.",
                    correlationId,
                    scenario,
                    null,
                    null,
                    e
                )
            }
        }
    }

    /**
     * Runs the sign-in submit-code command and maps its outcome. Success leads either to
     * mapCompleteResult or to an MFARequired result. IncorrectCode, Redirect and APIError become
     * submit-code errors. Anything else, NotImplemented included, falls to
     * unsupportedSubmitCodeResult and comes back as invalid_state.
     */
    private suspend fun submitSignInCode(
        commandParameters: NativeAuthV2SubmitCodeCommandParameters
    ): NativeAuthResultV2 {
        // Fixed id string handed to the command; each helper and each resend scenario passes its
        // own value.
        val nativeAuthPublicApiId = "274"
        // A new controller is created for every call; nothing is shared between submissions.
        val nativeAuthFacade = NativeAuthV2FlowController()
        val command = NativeAuthV2SignInSubmitCodeCommand(
            commandParameters,
            nativeAuthFacade,
            nativeAuthPublicApiId
        )

        // Checked before dispatch so a coroutine that is already cancelled does not submit a
        // network command.
        currentCoroutineContext().ensureActive()
        val future = CommandDispatcher.submitSilentReturningFuture(command)
        // getCancellable waits for the dispatched command to finish.
        val commandResult = future.getCancellable()
        // Checked again after the wait so a result that arrives after cancellation is dropped; the
        // CancellationException thrown here passes through the rethrow in submitCode.
        currentCoroutineContext().ensureActive()

        // First reduces the dispatcher result to one INativeAuthCommandResult. A COMPLETED status
        // with the expected type passes through. A COMPLETED status whose payload is an Exception
        // becomes an APIError. Any other status becomes an APIError that carries the payload if it
        // is an Exception.
        return when (commandResult.status) {
            ICommandResult.ResultStatus.COMPLETED -> when (val result = commandResult.result) {
                is NativeAuthV2SignInSubmitCodeCommandResult -> result
                is Exception -> INativeAuthCommandResult.APIError(
                    error = "unsuccessful_command",
                    errorDescription = "Type casting error: result of $commandResult is of type Exception, even though the command was marked as COMPLETED",
                    correlationId = commandResult.correlationId
                )
                else -> {
                    // Reached only when the payload is neither the expected type nor an Exception,
                    // so for a non-null value the cast throws ClassCastException and the catch
                    // reports both the expected and the actual class.
                    try {
                        result as NativeAuthV2SignInSubmitCodeCommandResult
                    } catch (e: ClassCastException) {
                        INativeAuthCommandResult.APIError(
                            error = "unsuccessful_command",
                            errorDescription = "Type casting error: result of $commandResult is not of type ${NativeAuthV2SignInSubmitCodeCommandResult::class}, but of type ${result::class}, even though the command was marked as COMPLETED",
                            correlationId = commandResult.correlationId
                        )
                    }
                }
            }
            else -> {
                // A payload that is not an Exception gives a null exception here, and the
                // description below is then left empty.
                val exception = commandResult.result as? Exception
                INativeAuthCommandResult.APIError(
                    error = "unsuccessful_command",
                    errorDescription = if (exception != null) exception.message else "",
                    correlationId = commandResult.correlationId,
                    exception = exception
                )
            }
        }.let { result ->
            when (result) {
                is NativeAuthV2CommandResult.Complete -> mapCompleteResult(result)
                is NativeAuthV2CommandResult.MFARequired -> {
                    // The server's auth methods are converted to the public V2 list before they
                    // are handed to the MFA state.
                    val authMethods = result.authMethods.toListOfAuthMethodsV2()
                    val continuationState = result.continuationState
                    // The MFA state keeps this flow's scenario and config but takes the new
                    // continuation state from the result, so later MFA calls continue the server
                    // session at its current step.
                    val mfaRequiredState = MFARequiredStateV2(continuationState, authMethods, scenario, config)
                    NativeAuthResultV2.MFARequired(mfaRequiredState, scenario)
                }
                is NativeAuthV2CommandResult.IncorrectCode,
                is INativeAuthCommandResult.Redirect,
                is INativeAuthCommandResult.APIError -> mapSubmitCodeError(result)
                else -> unsupportedSubmitCodeResult(result)
            }
        }
    }

    /**
     * Runs the sign-up submit-code command. It can lead to attributes, password or
     * sign-in-after-sign-up steps. There is no Complete branch here, so a Complete result goes to
     * unsupportedSubmitCodeResult as invalid_state. Unlike sign-in, NotImplemented is routed to
     * mapSubmitCodeError.
     */
    private suspend fun submitSignUpCode(
        commandParameters: NativeAuthV2SubmitCodeCommandParameters
    ): NativeAuthResultV2 {
        val nativeAuthPublicApiId = "273"
        val nativeAuthFacade = NativeAuthV2FlowController()
        val command = NativeAuthV2SignUpSubmitCodeCommand(
            commandParameters,
            nativeAuthFacade,
            nativeAuthPublicApiId
        )

        // Same cancellation checks around dispatch as in submitSignInCode.
        currentCoroutineContext().ensureActive()
        val future = CommandDispatcher.submitSilentReturningFuture(command)
        val commandResult = future.getCancellable()
        currentCoroutineContext().ensureActive()

        // Same reduction to the expected result type or an APIError as in submitSignInCode, with
        // NativeAuthV2SignUpSubmitCodeCommandResult as the expected type.
        return when (commandResult.status) {
            ICommandResult.ResultStatus.COMPLETED -> when (val result = commandResult.result) {
                is NativeAuthV2SignUpSubmitCodeCommandResult -> result
                is Exception -> INativeAuthCommandResult.APIError(
                    error = "unsuccessful_command",
                    errorDescription = "Type casting error: result of $commandResult is of type Exception, even though the command was marked as COMPLETED",
                    correlationId = commandResult.correlationId
                )
                else -> {
                    try {
                        result as NativeAuthV2SignUpSubmitCodeCommandResult
                    } catch (e: ClassCastException) {
                        INativeAuthCommandResult.APIError(
                            error = "unsuccessful_command",
                            errorDescription = "Type casting error: result of $commandResult is not of type ${NativeAuthV2SignUpSubmitCodeCommandResult::class}, but of type ${result::class}, even though the command was marked as COMPLETED",
                            correlationId = commandResult.correlationId
                        )
                    }
                }
            }
            else -> {
                val exception = commandResult.result as? Exception
                INativeAuthCommandResult.APIError(
                    error = "unsuccessful_command",
                    errorDescription = if (exception != null) exception.message else "",
                    correlationId = commandResult.correlationId,
                    exception = exception
                )
            }
        }.let { result ->
            when (result) {
                is NativeAuthV2CommandResult.AttributesRequired -> {
                    // Each next-step branch builds its state from the continuation state returned
                    // by the server, not from this state's own, so the next call continues from
                    // the new step.
                    val continuationState = result.continuationState
                    val attributesRequiredState = AttributesRequiredStateV2(continuationState, scenario, config)
                    // The server's required attributes are converted to the public V2 list
                    // returned beside the state.
                    val requiredAttributes = result.requiredAttributes.toListOfRequiredUserAttributeV2()
                    NativeAuthResultV2.AttributesRequired(attributesRequiredState, scenario, requiredAttributes)
                }
                is NativeAuthV2CommandResult.PasswordRequired -> {
                    val continuationState = result.continuationState
                    val passwordRequiredState = PasswordRequiredStateV2(continuationState, scenario, config)
                    NativeAuthResultV2.PasswordRequired(passwordRequiredState, scenario)
                }
                is NativeAuthV2CommandResult.SignInAfterSignUpRequired -> {
                    val continuationState = result.continuationState
                    val signInAfterSignUpState = SignInAfterSignUpStateV2(continuationState, scenario, config)
                    NativeAuthResultV2.SignInAfterSignUpRequired(signInAfterSignUpState, scenario)
                }
                is NativeAuthV2CommandResult.IncorrectCode,
                is NativeAuthV2CommandResult.NotImplemented,
                is INativeAuthCommandResult.Redirect,
                is INativeAuthCommandResult.APIError -> mapSubmitCodeError(result)
                else -> unsupportedSubmitCodeResult(result)
            }
        }
    }

    /**
     * Runs the reset-password submit-code command. It can lead to a NewPasswordRequired step or to
     * completion through mapCompleteResult. Error kinds go to mapSubmitCodeError and anything else
     * is reported as invalid_state.
     */
    private suspend fun submitResetPasswordCode(
        commandParameters: NativeAuthV2SubmitCodeCommandParameters
    ): NativeAuthResultV2 {
        val nativeAuthPublicApiId = "261"
        val nativeAuthFacade = NativeAuthV2FlowController()
        val command = NativeAuthV2ResetPasswordSubmitCodeCommand(
            commandParameters,
            nativeAuthFacade,
            nativeAuthPublicApiId
        )

        // Same cancellation checks as in the other submit helpers.
        currentCoroutineContext().ensureActive()
        val future = CommandDispatcher.submitSilentReturningFuture(command)
        val commandResult = future.getCancellable()
        currentCoroutineContext().ensureActive()

        // Same reduction to the expected result type or an APIError, with
        // NativeAuthV2ResetPasswordSubmitCodeCommandResult as the expected type.
        return when (commandResult.status) {
            ICommandResult.ResultStatus.COMPLETED -> when (val result = commandResult.result) {
                is NativeAuthV2ResetPasswordSubmitCodeCommandResult -> result
                is Exception -> INativeAuthCommandResult.APIError(
                    error = "unsuccessful_command",
                    errorDescription = "Type casting error: result of $commandResult is of type Exception, even though the command was marked as COMPLETED",
                    correlationId = commandResult.correlationId
                )
                else -> {
                    try {
                        result as NativeAuthV2ResetPasswordSubmitCodeCommandResult
                    } catch (e: ClassCastException) {
                        INativeAuthCommandResult.APIError(
                            error = "unsuccessful_command",
                            errorDescription = "Type casting error: result of $commandResult is not of type ${NativeAuthV2ResetPasswordSubmitCodeCommandResult::class}, but of type ${result::class}, even though the command was marked as COMPLETED",
                            correlationId = commandResult.correlationId
                        )
                    }
                }
            }
            else -> {
                val exception = commandResult.result as? Exception
                INativeAuthCommandResult.APIError(
                    error = "unsuccessful_command",
                    errorDescription = if (exception != null) exception.message else "",
                    correlationId = commandResult.correlationId,
                    exception = exception
                )
            }
        }.let { result ->
            when (result) {
                is NativeAuthV2CommandResult.NewPasswordRequired -> {
                    val continuationState = result.continuationState
                    // The new-password state inherits scenario and config and takes the
                    // continuation state from the result.
                    val newPasswordRequiredState = NewPasswordRequiredStateV2(continuationState, scenario, config)
                    NativeAuthResultV2.NewPasswordRequired(newPasswordRequiredState, scenario)
                }
                is NativeAuthV2CommandResult.Complete -> mapCompleteResult(result)
                is NativeAuthV2CommandResult.IncorrectCode,
                is NativeAuthV2CommandResult.NotImplemented,
                is INativeAuthCommandResult.Redirect,
                is INativeAuthCommandResult.APIError -> mapSubmitCodeError(result)
                else -> unsupportedSubmitCodeResult(result)
            }
        }
    }

    /**
     * Fallback for result types a helper has no branch for: the full result object is logged and
     * an invalid_state SubmitCodeErrorV2 is returned. The error uses the result's correlation id,
     * not this state's.
     */
    private fun unsupportedSubmitCodeResult(result: INativeAuthCommandResult): NativeAuthResultV2 {
        Logger.warnWithObject(
            TAG,
            result.correlationId,
            "V2 submitCode received unsupported result: ",
            result
        )
        return SubmitCodeErrorV2(
            "invalid_state",
            null,
            "V2 submit code returned an unsupported result.",
            result.correlationId,
            scenario
        )
    }

    /**
     * Turns the error-like results into public errors. IncorrectCode becomes invalid_code with
     * error codes and sub-error. Redirect becomes browser_required. APIError has no error type but
     * keeps error codes and the exception. NotImplemented alone yields a NativeAuthErrorV2 rather
     * than a SubmitCodeErrorV2, so a caller testing for SubmitCodeErrorV2 will not match it.
     */
    private fun mapSubmitCodeError(result: INativeAuthCommandResult): NativeAuthResultV2 {
        return when (result) {
            is NativeAuthV2CommandResult.IncorrectCode -> SubmitCodeErrorV2(
                "invalid_code",
                result.error,
                result.errorDescription,
                result.correlationId,
                scenario,
                result.errorCodes,
                result.subError
            )
            is NativeAuthV2CommandResult.NotImplemented -> NativeAuthErrorV2(
                "not_implemented",
                result.error,
                result.errorDescription,
                result.correlationId,
                scenario
            )
            is INativeAuthCommandResult.Redirect -> SubmitCodeErrorV2(
                "browser_required",
                result.error,
                result.errorDescription,
                result.correlationId,
                scenario
            )
            is INativeAuthCommandResult.APIError -> SubmitCodeErrorV2(
                null,
                result.error,
                result.errorDescription,
                result.correlationId,
                scenario,
                result.errorCodes,
                null,
                result.exception
            )
            else -> {
                // Any other result type is logged and reported as client_exception.
                Logger.warn(TAG, result.correlationId, "Unexpected submit-code result.")
                SubmitCodeErrorV2(
                    "client_exception",
                    null,
                    "Unexpected submit-code result.",
                    result.correlationId,
                    scenario
                )
            }
        }
    }

    /**
     * Callback type for the non-suspending resendCode overload.
     */
    interface ResendCodeCallback : Callback<NativeAuthResultV2>

    /**
     * Like the submitCode callback overload: it launches in pcaScope and returns at once, and
     * onResult is skipped if resendCode throws.
     */
    fun resendCode(callback: ResendCodeCallback) {
        LogSession.logMethodCall(TAG, correlationId, "$TAG.resendCode(callback: ResendCodeCallback)")

        NativeAuthPublicClientApplication.pcaScope.launch {
            callback.onResult(resendCode())
        }
    }

    /**
     * Asks the server for a new code in the current scenario. Unlike submitCode, it takes no input
     * to check, so only a missing continuation state or an UNKNOWN scenario returns invalidState()
     * early. Every error here is a NativeAuthErrorV2, never a SubmitCodeErrorV2.
     */
    suspend fun resendCode(): NativeAuthResultV2 {
        LogSession.logMethodCall(TAG, correlationId, "$TAG.resendCode()")

        // Without a continuation state there is no server session to resend for.
        val continuationStateV2 = continuationState ?: return invalidState()

        // UNKNOWN is handled apart from the other scenarios so that no IO work or parameter
        // building happens for it.
        return when (scenario) {
            NativeAuthFlowScenarioV2.SIGN_IN,
            NativeAuthFlowScenarioV2.SIGN_UP,
            NativeAuthFlowScenarioV2.RESET_PASSWORD -> withContext(Dispatchers.IO) {
                try {
                    val commandParameters = CommandParametersAdapter.createNativeAuthV2ResendCodeCommandParameters(
                        config,
                        config.oAuth2TokenCache,
                        continuationStateV2
                    )
                    // Picks the command's id string by scenario. The UNKNOWN branch cannot run
                    // inside this outer branch but keeps the when exhaustive; return@withContext
                    // exits only the IO block with invalidState().
                    val nativeAuthPublicApiId = when (scenario) {
                        NativeAuthFlowScenarioV2.SIGN_UP -> "276"
                        NativeAuthFlowScenarioV2.RESET_PASSWORD -> "262"
                        NativeAuthFlowScenarioV2.SIGN_IN -> "275"
                        NativeAuthFlowScenarioV2.UNKNOWN -> return@withContext invalidState()
                    }
                    // A new controller is created for every resend, as in the submit helpers.
                    val nativeAuthFacade = NativeAuthV2FlowController()
                    val command = NativeAuthV2ResendCodeCommand(
                        commandParameters,
                        nativeAuthFacade,
                        nativeAuthPublicApiId
                    )

                    // Same cancellation checks around dispatch and wait as in the submit helpers.
                    currentCoroutineContext().ensureActive()
                    val future = CommandDispatcher.submitSilentReturningFuture(command)
                    val commandResult = future.getCancellable()
                    currentCoroutineContext().ensureActive()

                    // Same reduction as in the submit helpers, with
                    // NativeAuthV2ResendCodeCommandResult as the expected type.
                    return@withContext when (commandResult.status) {
                        ICommandResult.ResultStatus.COMPLETED -> when (val result = commandResult.result) {
                            is NativeAuthV2ResendCodeCommandResult -> result
                            is Exception -> INativeAuthCommandResult.APIError(
                                error = "unsuccessful_command",
                                errorDescription = "Type casting error: result of $commandResult is of type Exception, even though the command was marked as COMPLETED",
                                correlationId = commandResult.correlationId
                            )
                            else -> {
                                try {
                                    result as NativeAuthV2ResendCodeCommandResult
                                } catch (e: ClassCastException) {
                                    INativeAuthCommandResult.APIError(
                                        error = "unsuccessful_command",
                                        errorDescription = "Type casting error: result of $commandResult is not of type ${NativeAuthV2ResendCodeCommandResult::class}, but of type ${result::class}, even though the command was marked as COMPLETED",
                                        correlationId = commandResult.correlationId
                                    )
                                }
                            }
                        }
                        else -> {
                            val exception = commandResult.result as? Exception
                            INativeAuthCommandResult.APIError(
                                error = "unsuccessful_command",
                                errorDescription = if (exception != null) exception.message else "",
                                correlationId = commandResult.correlationId,
                                exception = exception
                            )
                        }
                    }.let {
                        // CodeRequired is the expected success: it yields a fresh
                        // CodeRequiredStateV2 built from the new continuation state, and the
                        // caller must submit the newly sent code through that object. This state's
                        // continuation state is not updated. Code length, target label and channel
                        // are passed on from the server.
                        when (it) {
                            is NativeAuthV2CommandResult.CodeRequired -> {
                                val continuationState = it.continuationState
                                val codeRequiredState = CodeRequiredStateV2(continuationState, scenario, config)
                                NativeAuthResultV2.CodeRequired(
                                    codeRequiredState,
                                    scenario,
                                    it.codeLength,
                                    it.challengeTargetLabel,
                                    it.challengeChannel
                                )
                            }
                            is NativeAuthV2CommandResult.Complete -> mapCompleteResult(it)
                            is NativeAuthV2CommandResult.NotImplemented -> NativeAuthErrorV2(
                                "not_implemented",
                                it.error,
                                it.errorDescription,
                                it.correlationId,
                                scenario
                            )
                            is INativeAuthCommandResult.Redirect -> NativeAuthErrorV2(
                                "browser_required",
                                it.error,
                                it.errorDescription,
                                it.correlationId,
                                scenario
                            )
                            is INativeAuthCommandResult.APIError -> {
                                // An APIError keeps no error type of its own and has no sub-error
                                // slot, unlike the submit-code mapping; error codes and the
                                // exception are kept.
                                NativeAuthErrorV2(
                                    null,
                                    it.error,
                                    it.errorDescription,
                                    it.correlationId,
                                    scenario,
                                    it.errorCodes,
                                    it.exception
                                )
                            }
                            else -> {
                                // Result types without a branch are logged in full and reported as
                                // invalid_state, using the result's correlation id.
                                Logger.warnWithObject(
                                    TAG,
                                    it.correlationId,
                                    "V2 resendCode received unsupported result: ",
                                    it
                                )
                                NativeAuthErrorV2(
                                    "invalid_state",
                                    null,
                                    "V2 resend code returned an unsupported result.",
                                    it.correlationId,
                                    scenario
                                )
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown for the same reason as in submitCode: cancellation must not become
                    // a client_exception result.
                    throw e
                } catch (e: Exception) {
                    // Other failures, including ones from building parameters, become a
                    // client_exception NativeAuthErrorV2 that carries the exception.
                    Logger.error(TAG, correlationId, "Exception thrown in resendCode", e)
                    NativeAuthErrorV2(
                        "client_exception",
                        null,
                        "MSAL client exception occurred in resendCode.",
                        correlationId,
                        scenario,
                        null,
                        e
                    )
                }
            }
            // Returns straight from resendCode without switching to Dispatchers.IO.
            NativeAuthFlowScenarioV2.UNKNOWN -> return invalidState()
        }
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Android's
     * Parcelable mechanism looks up to rebuild CodeRequiredStateV2 instances.
     */
    companion object CREATOR : Parcelable.Creator<CodeRequiredStateV2> {
        override fun createFromParcel(parcel: Parcel): CodeRequiredStateV2 {
            return CodeRequiredStateV2(parcel)
        }

        /**
         * Returns an array of nulls of the requested size, as Parcelable.Creator requires.
         */
        override fun newArray(size: Int): Array<CodeRequiredStateV2?> {
            return arrayOfNulls(size)
        }

        /**
         * On API 33 and above it uses the type-checked readSerializable overload; older versions
         * use the deprecated untyped read with a safe cast. The trailing !! throws a
         * NullPointerException when the value is absent or of another type, so a parcel without a
         * configuration cannot be restored.
         */
        private fun readConfiguration(parcel: Parcel): NativeAuthPublicClientApplicationConfiguration {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                parcel.readSerializable(
                    NativeAuthPublicClientApplicationConfiguration::class.java.classLoader,
                    NativeAuthPublicClientApplicationConfiguration::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                parcel.readSerializable() as? NativeAuthPublicClientApplicationConfiguration
            }!!
        }

        /**
         * Same version split as readConfiguration, but without !!: an absent or mistyped value
         * gives null, and the restored state then answers submitCode and resendCode with
         * invalidState().
         */
        private fun readContinuationState(parcel: Parcel): NativeAuthV2ContinuationState? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                parcel.readSerializable(
                    NativeAuthV2ContinuationState::class.java.classLoader,
                    NativeAuthV2ContinuationState::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                parcel.readSerializable() as? NativeAuthV2ContinuationState
            }
        }
    }

    /**
     * Reads correlation id, scenario name, configuration and continuation state in that order, so
     * whatever writes the parcel must write them in that same order. A missing correlation id
     * becomes "UNSET" and a missing scenario becomes UNKNOWN, but a name that matches no enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    private constructor(parcel: Parcel) : this(
        correlationId = parcel.readString() ?: "UNSET",
        scenario = parcel.readString()?.let { NativeAuthFlowScenarioV2.valueOf(it) } ?: NativeAuthFlowScenarioV2.UNKNOWN,
        config = readConfiguration(parcel),
        continuationState = readContinuationState(parcel)
    )

}
