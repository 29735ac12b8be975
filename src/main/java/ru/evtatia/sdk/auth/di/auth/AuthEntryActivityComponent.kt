/*
 * Defines a dependency container for the auth entry screen: callers feed each required service and
 * setting into a Builder, call build, and then ask the resulting component for the fragment
 * factory. Every Builder setter returns the Builder so calls can be chained, with build as the
 * final step.
 */
package ru.evtatia.sdk.auth.di.auth

import android.content.Context

import kotlin.Lazy

import ru.evtatia.sdk.auth.ClientAppParams
import ru.evtatia.sdk.auth.Config
import ru.evtatia.sdk.auth.RemoteConfig
import ru.evtatia.sdk.auth.ResultData
import ru.evtatia.sdk.auth.account.AccountApi
import ru.evtatia.sdk.auth.analytics.AnalyticsLogger
import ru.evtatia.sdk.auth.di.ActivityFragmentFactory
import ru.evtatia.sdk.auth.enrollment.EnrollmentApi
import ru.evtatia.sdk.auth.login.LoginApi
import ru.evtatia.sdk.auth.migration.MigrationApi
import ru.evtatia.sdk.auth.passwordRecovery.PasswordRecoveryApi
import ru.evtatia.sdk.auth.serverTime.ServerTimeRepository
import ru.evtatia.sdk.tmx.TmxProfiler

interface AuthEntryActivityComponent {

    /**
     * The single output of the component.
     */
    fun factory(): ActivityFragmentFactory

    interface Builder {

        /**
         * Taking a Lazy defers creating the RemoteConfig until its value is first read.
         */
        fun remoteConfig(params: Lazy<RemoteConfig>): Builder

        /**
         * Also passed as Lazy, like the remote config.
         */
        fun config(params: Lazy<Config>): Builder

        fun clientIdContainer(clientAppParams: ClientAppParams): Builder

        fun resultData(resultData: ResultData): Builder

        fun analyticsLogger(analyticsLogger: AnalyticsLogger): Builder

        fun context(context: Context): Builder

        fun tmxProfiler(tmxProfiler: TmxProfiler): Builder

        fun loginApi(api: LoginApi): Builder

        fun passwordRecoveryApi(api: PasswordRecoveryApi): Builder

        fun migrationApi(api: MigrationApi): Builder

        fun accountApi(api: AccountApi): Builder

        fun enrollmentApi(api: EnrollmentApi): Builder

        fun serverTimeRepository(repository: ServerTimeRepository): Builder

        fun isDebugMode(isDebugMode: Boolean): Builder

        /**
         * Called after the setters have supplied the inputs.
         */
        fun build(): AuthEntryActivityComponent
    }
}
