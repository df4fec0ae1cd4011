package com.solletro.android.di

import org.koin.dsl.module

/**
 * Built from appModuleDeclaration; load into Koin before any dependency is resolved.
 */
val appModule = module { appModuleDeclaration() }
