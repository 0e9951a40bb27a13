package com.elrinix.linkapi.api.data
