/*
 * Reports a binding failure to the metrics reporter when an ad asset has no view to bind to. It
 * merges parameters from a provider with data from the ad response. The provider is either passed
 * in or built by the secondary constructor, and it can also modify an outside
 * ReportParameterManager.
 */
package com.yandex.mobile.ads.impl

internal class BindingFailureReporter(
    adInfoReportDataProviderFactory : AdInfoReportDataProviderFactory,
    adType : AdType,
    private val adResponse : AdResponse<*>,
    private val metricaReporter : MetricaReporter,
    private val assetViewsValidationReportParametersProvider : BindingFailureReportParametersProvider,
) {

    /**
     * Builds the parameters provider from the factory, ad type and report name; the primary
     * constructor does not store the factory or ad type.
     */
    constructor(
        adInfoReportDataProviderFactory: AdInfoReportDataProviderFactory,
        adType: AdType,
        adResponse: AdResponse<*>,
        reportName: String,
        metricaReporter: MetricaReporter,
    ) : this(
        adInfoReportDataProviderFactory = adInfoReportDataProviderFactory,
        adType = adType,
        adResponse = adResponse,
        metricaReporter = metricaReporter,
        assetViewsValidationReportParametersProvider = BindingFailureReportParametersProvider(
            adInfoReportDataProviderFactory,
            adType,
            reportName,
        )
    )

    fun applyReportParameters(reportParameterManager: ReportParameterManager) {
        assetViewsValidationReportParametersProvider.modify(reportParameterManager)
    }

    fun reportNoViewForAsset(assetName: String?) {
        // A fresh parameter set gets the failure reason and asset name first, then the response's
        // optional extra parameters and its report info.
        val reportData = assetViewsValidationReportParametersProvider.getReportParameters().apply {
            put("no_view_for_asset", "reason")
            put(assetName, "asset_name")
            adResponse.getExtraReportParameters()?.let { putAll(it) }
            putAll(adResponse.getReportInfo())
        }

        val reportType = MetricaReport.ReportType.BINDING_FAILURE
        val reportParameters = reportData.build()
        val metadata = reportData.getMetadata()
        metricaReporter.report(
            MetricaReport(reportType.getTypeName(), reportParameters.toMutableMap(), metadata)
        )
    }
}
